/*
 * Counts entries through putNextEntry. Closing through close or closeQuery writes a placeholder
 * "." entry into an empty archive, and with deleteEmpty the file is then deleted.
 */
package org.jallerex.utils.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ZipOutputStream which counts its entries and can delete an empty archive on close
 */
public class MyZipOutputStream extends ZipOutputStream {

	private int entries;
	private File deleteIfEmpty;

	public MyZipOutputStream(OutputStream out) {
		super(out);
	}

	public MyZipOutputStream(File file) throws FileNotFoundException {
		this(file, false);
	}

	public MyZipOutputStream(File file, boolean deleteEmpty) throws FileNotFoundException {
		super(new BufferedOutputStream(new FileOutputStream(file)));
		if (deleteEmpty)
			deleteIfEmpty = file;
	}

	@Override
	public void putNextEntry(ZipEntry e) throws IOException {
		super.putNextEntry(e);
		++entries;
	}

	@Override
	public void close() throws IOException {
		closeQuery();
	}

	/**
	 * like close but returns if the archive is empty
	 */
	public boolean closeQuery() throws IOException {
		boolean empty = entries == 0;
		if (empty) {
			// ZipOutputStream fails with a ZipException when closed with no entries, so one
			// placeholder entry is written.
			putNextEntry(new ZipEntry("."));
			closeEntry();
		}
		super.close();
		if (empty && deleteIfEmpty != null)
			deleteIfEmpty.delete();
		return empty;
	}
}
