package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;

/**
 * Stand-in for the JPEG decoder that the JDK no longer has; JPEGCodec hands its work on to
 * javax.imageio.
 */
public interface JPEGImageDecoder {

	BufferedImage decodeAsBufferedImage() throws IOException;

	Raster decodeAsRaster() throws IOException;
}
