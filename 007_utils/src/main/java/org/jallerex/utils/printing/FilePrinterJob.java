/*
 * A PrinterJob that records pages through an output stream factory instead of sending them to a
 * printer. Only the Pageable path works: setPrintable, the dialogs, cancellation and copy and user
 * queries throw UnsupportedOperationException, while page defaults and validation are handed to
 * the wrapped job. print() draws each page onto a recording Graphics2D from FilePrinterJobImpl,
 * stores the last page number in page so a later job on the same factory can continue numbering,
 * and writes the title entry once.
 */
package org.jallerex.utils.printing;

import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.io.ZipOutputStreamFactory;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.logging.LoggerUtils;

public class FilePrinterJob extends PrinterJob {
	private PrinterJob inner;
	private Pageable document;
	private String jobName;
	private IOutputStreamFactory factory;
	/**
	 * Starting page number handed to FilePrinterJobImpl; after print() it holds the last page
	 * number written, which getPage returns.
	 */
	private int page;
	@SuppressWarnings("unused")
	private int imageCount;
	private String jobId;
	private String title;

	public FilePrinterJob(PrinterJob inner, IOutputStreamFactory factory, int firstPage, String jobId, String title) {
		this.inner = inner;
		this.factory = factory;
		this.page = firstPage;
		this.jobId = jobId;
		this.title = title;
	}

	@Override
	public void setPrintable(Printable painter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setPrintable(Printable painter, PageFormat format) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setPageable(Pageable document) throws NullPointerException {
		this.document = document;
	}

	@Override
	public boolean printDialog() throws HeadlessException {
		throw new UnsupportedOperationException();
	}

	@Override
	public PageFormat pageDialog(PageFormat page) throws HeadlessException {
		throw new UnsupportedOperationException();
	}

	@Override
	public PageFormat defaultPage(PageFormat page) {
		return inner.defaultPage(page);
	}

	@Override
	public PageFormat validatePage(PageFormat page) {
		return inner.validatePage(page);
	}

	@Override
	public void print() {
		try {
			FilePrinterJobImpl graphics = null;
			try {
				graphics = new FilePrinterJobImpl(factory, page, jobId);
				for (int i = 0; i < document.getNumberOfPages(); i++) {
					Printable page = document.getPrintable(i);
					PageFormat format = document.getPageFormat(i);
					LoggerUtils.fine(getClass(), "Page: " + String.valueOf(i + 1));
					// Per page the order is fixed: newPage opens the page entry, print draws into
					// it, finishPage closes it and writes its images; drawing after finishPage
					// would target a closed stream.
					Graphics2D gr = graphics.newPage(format);
					page.print(gr, document.getPageFormat(i), i);
					graphics.finishPage(gr);
				}
				page = graphics.getPageIndex();
				// An earlier title can only be detected when the factory is a
				// ZipOutputStreamFactory; with any other factory the title is written on every
				// print.
				if (title != null && !titlePrinted()) {
					writeTitle();
				}
			} finally {
				if (graphics != null) {
					// close(false) closes only the last page stream and leaves the factory open
					// for the caller and for later jobs.
					graphics.close(false);
				}
			}
		} catch (Throwable e) {
			// Any throwable, including a PrinterException from a page, leaves through
			// Exceptions.wrap because this override declares no checked exceptions.
			throw Exceptions.wrap(e);
		}
	}

	private boolean titlePrinted() {
		return (factory instanceof ZipOutputStreamFactory) && ((ZipOutputStreamFactory) factory).fileCreated("title");
	}

	private void writeTitle() throws IOException {
		OutputStream stream = null;
		try {
			stream = factory.createFile("title");
			IOUtils.saveTextFile(new OutputStreamWriter(stream, StringUtils.UTF8), title);
		} finally {
			if (stream != null) {
				factory.closeStream(stream);
			}
		}
	}

	public int getPage() {
		return page;
	}

	@Override
	public void setCopies(int copies) {
	}

	@Override
	public int getCopies() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getUserName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	@Override
	public String getJobName() {
		return jobName;
	}

	@Override
	public void cancel() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isCancelled() {
		throw new UnsupportedOperationException();
	}
}
