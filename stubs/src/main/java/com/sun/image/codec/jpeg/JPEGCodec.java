package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Stand-in for the JPEG codec that the JDK no longer has: decodes through javax.imageio.
 */
public class JPEGCodec {

	public static JPEGImageDecoder createJPEGDecoder(final InputStream in) {
		return new JPEGImageDecoder() {
			@Override
			public BufferedImage decodeAsBufferedImage() throws IOException {
				return ImageIO.read(in);
			}

			// The raw raster keeps all bands, so a CMYK JPEG comes back with its four components.
			@Override
			public Raster decodeAsRaster() throws IOException {
				ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
				try {
					reader.setInput(ImageIO.createImageInputStream(in));
					return reader.readRaster(0, null);
				} finally {
					reader.dispose();
				}
			}
		};
	}
}
