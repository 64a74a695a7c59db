/*
 * Keeps an image as PNG bytes and decodes it on demand, caching the decoded image behind a soft
 * reference or, while locked, a hard reference. lock pins the decoded image so it can be edited.
 * unlock first re-encodes the image to PNG if setModified was called, then demotes it to the soft
 * reference. getData also re-encodes a locked image, so callers get bytes that match it.
 */
package org.jallerex.utils.bitmap;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.Exceptions;

/**
 * Bitmap holding compressed PNG image data, with the decoded image cached <p/>
 * The decoded image is kept by a soft reference normally, and by a hard reference while locked.
 */
public class WeakImage {

	private byte[] data;

	private SoftReference<BufferedImage> softRef;

	private BufferedImage hardRef;

	private int width;

	private int height;

	private boolean modified;

	private long lastModified;

	public WeakImage(byte[] data) {
		this.data = data;
		// The image is decoded here only to read its size and is not kept, so the first getImage
		// decodes again.
		BufferedImage image = getImage();
		width = image.getWidth();
		height = image.getHeight();
		lastModified = System.currentTimeMillis();
	}

	@Override
	public boolean equals(Object obj) {
		if( !( obj instanceof WeakImage ) ) return false;
		WeakImage peer = (WeakImage) obj;
		return width ==peer.width && height==peer.height && Arrays.equals(data, peer.data);
	}
	
	@Override
	public int hashCode() {
		// >> binds tighter than ^, so the three sampled bytes are shifted before mixing; empty
		// data throws ArrayIndexOutOfBoundsException.
		return width ^ height ^ data.length ^
				data[0]>>8 ^ data[data.length/2]>>16 ^ data[data.length-1]>>24;
	}

	public WeakImage(byte[] data, int width, int height) {
		this.data = data;
		this.width = width;
		this.height = height;
		lastModified = System.currentTimeMillis();
	}
	
	public long getLastModified() {
		return lastModified;
	}


	public WeakImage(BufferedImage image) {
		hardRef = image;
		width = image.getWidth();
		height = image.getHeight();
		// The image is marked modified so that unlock encodes it to PNG at once, which fills data
		// and moves the image to the soft reference.
		modified = true;
		lastModified = System.currentTimeMillis();
		unlock();
	}

	public WeakImage(Image image) {
		this(BitmapUtils.toBufferedImage(image));
	}

	public WeakImage(InputStream stream) throws IOException {
		this(IOUtils.loadBinaryFile(stream));
	}

	public final byte[] getData() {
		flush();
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
		try {
			// The decoded image is held by the hard reference, as if locked, until unlock is
			// called.
			hardRef = ImageIO.read(new ByteArrayInputStream(data));
		}
		catch (IOException e) {
			throw Exceptions.wrap(e);
		}
		width = hardRef.getWidth();
		height = hardRef.getHeight();
		modified = false;
	}

	public final int getHeight() {
		return height;
	}

	public final int getWidth() {
		return width;
	}

	public BufferedImage getImage() {
		BufferedImage image = null;
		if( hardRef!=null ) image = hardRef;
		else if( softRef!=null ) image = softRef.get();
		if( image==null ) {
			try {
				// A fresh decode matches data, so the modified flag is cleared.
				modified=false;
				image = ImageIO.read(new ByteArrayInputStream(data));
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return image;
	}
	
	public BufferedImage lock() {
		hardRef = getImage();
		softRef = null;
		return hardRef;
	}
	
	public void unlock() {
		if( hardRef==null ) return;
		// Encoding before the hard reference is dropped keeps edits from being lost when the soft
		// copy is collected.
		if( modified ) flush();
		softRef = new SoftReference<BufferedImage>(hardRef);
		hardRef = null;
	}
	
	public void setModified() {
		modified = true;
	}

	private void flush() {
		// Only a locked image is encoded; while the image is held only softly, data stays
		// unchanged.
		if( hardRef==null ) return;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			ImageIO.write(hardRef, "png", stream);
			data = stream.toByteArray();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
