/*
 * Replays a recorded print job stored as a zip archive so it can be handed to the Java printing
 * API as a Pageable. The page count comes from entry names that parse as integers, the title from
 * a "title" entry, and an element-to-page map from "pageMap.xml". Each page is parsed on demand by
 * BinaryFilePlaybackParser into a PageFormat plus an action queue, and cached behind a
 * SoftReference so memory pressure can drop it and a later call parses it again. Printing a page
 * builds a PlaybackContext on the supplied Graphics2D and applies the page's actions in order.
 */
package org.jallerex.utils.printing;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.TitleProvider;

public class FilePlaybackPageable implements Pageable, TitleProvider {
	protected File file;
	private String title;
	/**
	 * Null until the first getNumberOfPages call, then reused, so the archive is scanned only
	 * once.
	 */
	private Integer numberOfPages;
	/**
	 * Keyed by page index; the garbage collector may clear the soft values, in which case
	 * getPageInfo parses that page again.
	 */
	private Hashtable<Integer, SoftReference<PageInfo>> pages = new Hashtable<Integer, SoftReference<PageInfo>>();
	private SoftReference<ElementPageMap> pageMapRef;

	public FilePlaybackPageable(File file) {
		this.file = file;
	}

	public int getNumberOfPages() {
		if (numberOfPages == null) {
			try {
				numberOfPages = countPages();
			} catch (IOException e) {
				// Wrapped unchecked because Pageable.getNumberOfPages declares no checked
				// exceptions.
				throw new RuntimeException(e);
			}
		}
		return numberOfPages;
	}

	public String getTitle(Locale locale) {
		if (title == null) {
			try {
				title = getTitleImpl();
			} catch (IOException e) {
				throw Exceptions.wrap(e);
			}
		}
		return title;
	}

	/**
	 * Returns null when the archive has no "title" entry; the zip is closed in finally even if
	 * reading fails.
	 */
	private String getTitleImpl() throws IOException {
		String title = null;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);
			ZipEntry entry = zipFile.getEntry("title");
			if (entry != null) {
				title = IOUtils.loadTextFile(new InputStreamReader(zipFile.getInputStream(entry), StringUtils.UTF8));
			}
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}
		return title;
	}

	private int countPages() throws IOException {
		return countPages(file);
	}

	/**
	 * Takes the largest integer-named entry instead of counting entries, so names like "title" or
	 * "x.png" are skipped through NumberFormatException; entries "1", "2", "title" and "x.png"
	 * give 2, and an archive with no numeric names gives 0.
	 */
	public static int countPages(File file) throws IOException {
		ZipInputStream stream = null;
		int numOfPages = 0;
		try {
			stream = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
			ZipEntry entry;
			while ((entry = stream.getNextEntry()) != null) {
				try {
					numOfPages = Math.max(numOfPages, Integer.parseInt(entry.getName()));
				} catch (NumberFormatException e) {
				}
			}
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		return numOfPages;
	}

	/**
	 * Yields null for an index at or past the page count, because getPageInfo returns null there.
	 */
	public PageFormat getPageFormat(int pageIndex) {
		try {
			PageInfo info = getPageInfo(pageIndex);
			return info != null ? info.getFormat() : null;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
		// An index at or past the page count returns null rather than throwing.
		if (pageIndex >= getNumberOfPages()) {
			return null;
		}
		return new Printable() {
			@Override
			public int print(Graphics graphics, PageFormat pageFormat, int _pageIndex) throws PrinterException {
				try {
					getPageInfo(pageIndex).play((Graphics2D) graphics);
				} catch (IOException e) {
					throw new PrinterException(e.getMessage());
				}
				return Printable.PAGE_EXISTS;
			}
		};
	}

	/**
	 * Parsed content of one page: its PageFormat and the actions that redraw it.
	 */
	private static class PageInfo {
		private PlaybackAction[] actionQueue;
		private PageFormat format;

		public static PageInfo parse(File file, int page) throws IOException {
			PageInfo info = new PageInfo();
			BinaryFilePlaybackParser filePlayback = new BinaryFilePlaybackParser(file, page);
			info.actionQueue = filePlayback.getActionQueue();
			info.format = filePlayback.getFormat();
			return info;
		}

		public PageFormat getFormat() {
			return format;
		}

		public void play(Graphics2D graphics) {
			// A new context per replay keeps transform and clip stacks and saved shapes from
			// carrying over between repeated prints of the same page.
			PlaybackContext context = new PlaybackContext(graphics);
			for (PlaybackAction action : actionQueue) {
				action.apply(context);
			}
		}
	}

	protected PageInfo getPageInfo(int pageIndex) throws IOException {
		SoftReference<PageInfo> ref = pages.get(pageIndex);
		PageInfo info = null;
		if (ref != null) {
			info = ref.get();
		}
		if (info == null) {
			// The range check runs only on a cache miss, so a cached page is returned without
			// consulting the page count.
			if (pageIndex >= getNumberOfPages()) {
				return null;
			}
			info = PageInfo.parse(file, pageIndex);
			pages.put(pageIndex, new SoftReference<PageInfo>(info));
		}
		return info;
	}

	/**
	 * Loaded lazily from "pageMap.xml"; read errors are printed and produce null, and a null
	 * result is not cached, so the next call tries again.
	 */
	public ElementPageMap getPageMap() {
		ElementPageMap pageMap = null;
		if (pageMapRef != null) {
			pageMap = pageMapRef.get();
		}
		if (pageMap == null) {
			try {
				ZipFile zipFile = null;
				try {
					zipFile = new ZipFile(file);
					ZipEntry entry = zipFile.getEntry("pageMap.xml");
					if (entry != null) {
						InputStream stream = zipFile.getInputStream(entry);
						pageMap = ElementPageMap.load(stream);
					}
				} finally {
					if (zipFile != null) {
						zipFile.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (pageMap != null) {
				pageMapRef = new SoftReference<ElementPageMap>(pageMap);
			}
		}
		return pageMap;
	}
}
