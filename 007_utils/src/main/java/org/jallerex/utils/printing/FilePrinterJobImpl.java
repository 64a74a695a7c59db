/*
 * Writes each recorded page as its own factory entry, named by a running page counter, with images
 * written as separate ".png" entries. newPage opens the next entry and returns a
 * BinaryFileGraphics that draws into it; finishPage must follow before the next newPage because
 * pageStream holds only the current page. The images table and the one-element imageCount array
 * are passed by reference to every page's graphics, so image data and the image counter are shared
 * across the whole job.
 */
package org.jallerex.utils.printing;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.IOutputStreamFactory;

class FilePrinterJobImpl {

	public static class ImageInfo {
		private String id;
		private byte[] data;
		private Dimension dimension;

		public ImageInfo(byte[] data, String id) {
			this(data, id, null);
		}

		public ImageInfo(byte[] data, String id, Dimension dimension) {
			this.id = id;
			this.data = data;
			this.dimension = dimension;
		}

		/**
		 * Decoded lazily from the stored bytes; if ImageIO cannot decode them or reading fails,
		 * null is returned and decoding is tried again on the next call.
		 */
		public Dimension getDimension() {
			if (dimension == null) {
				try {
					BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
					if (img != null) {
						dimension = new Dimension(img.getWidth(), img.getHeight());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return dimension;
		}

		public byte[] getData() {
			return data;
		}

		public String getId() {
			return id;
		}
	}

	int pageIndex;

	private IOutputStreamFactory factory;
	public Hashtable<Integer, ArrayList<ImageInfo>> images = new Hashtable<Integer, ArrayList<ImageInfo>>();
	private OutputStream pageStream;
	private String jobId;
	/**
	 * A one-element array so the counter is shared by reference with each page's graphics rather
	 * than copied.
	 */
	private int[] imageCount = new int[1];

	public FilePrinterJobImpl(IOutputStreamFactory factory) throws IOException {
		this(factory, 0, null);
	}

	public FilePrinterJobImpl(IOutputStreamFactory factory, int firstPage, String jobId) throws IOException {
		pageIndex = firstPage;
		this.factory = factory;
		this.jobId = jobId;
	}

	public Graphics2D newPage(PageFormat format) throws IOException {
		// Pre-increment: with firstPage 0 the first entry is named "1", and pageIndex always
		// equals the last page name written.
		pageStream = IOUtils.buffer(factory.createFile(String.valueOf(++pageIndex)));
		return new BinaryFileGraphics(pageStream, images, jobId, imageCount, format);
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void finishPage(Graphics2D page) throws IOException {
		AbstractFileGraphics gr = (AbstractFileGraphics) page;
		gr.dispose();
		factory.closeStream(pageStream);
		// Pending images are written only after the page entry is closed, each as its own
		// "<id>.png" entry closed in finally.
		for (String id : gr.getPendingWrites().keySet()) {
			OutputStream stream = factory.createFile(id + ".png");
			try {
				gr.getPendingWrites().get(id).writeFile(stream);
			} finally {
				factory.closeStream(stream);
			}
		}
	}

	public void close() {
		close(true);
	}

	/**
	 * Closes the current page stream again even after finishPage; passing false leaves the factory
	 * open for further jobs.
	 */
	public void close(boolean closeFactory) {
		try {
			factory.closeStream(pageStream);
			if (closeFactory) {
				factory.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
