package org.jallerex.utils.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes each created file as an entry of one zip archive. Entries are written one at a time: the
 * stream of an entry must be closed before the next is created. close finishes the archive.
 */
public class ZipOutputStreamFactory extends AbstractOutputStreamFactory {

	private ZipOutputStream zip;

	public ZipOutputStreamFactory(OutputStream stream) {
		zip = new MyZipOutputStream(stream);
	}

	public ZipOutputStreamFactory(File file) throws IOException {
		this(new BufferedOutputStream(new FileOutputStream(file)));
	}

	public ZipOutputStreamFactory(String fileName) throws IOException {
		this(new File(fileName));
	}

	@Override
	public OutputStream createFile(String localPath) throws IOException {
		return createEntry(new ZipEntry(localPath));
	}

	@Override
	public OutputStream createFile(String localPath, long timeStamp) throws IOException {
		ZipEntry entry = new ZipEntry(localPath);
		entry.setTime(timeStamp);
		return createEntry(entry);
	}

	@Override
	public OutputStream createFile(String localPath, File file) throws IOException {
		return createFile(localPath, file.lastModified());
	}

	/**
	 * The entry is stored uncompressed, which needs its size and crc in advance.
	 */
	@Override
	public OutputStream createFile(String localPath, long size, long crc) throws IOException {
		ZipEntry entry = new ZipEntry(localPath);
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(size);
		entry.setCrc(crc);
		return createEntry(entry);
	}

	/**
	 * Closing the returned stream ends the entry and leaves the archive open.
	 */
	private OutputStream createEntry(ZipEntry entry) throws IOException {
		registerLocalPath(entry.getName());
		zip.putNextEntry(entry);
		return new FilterOutputStream(zip) {
			private boolean closed;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				if (!closed) {
					closed = true;
					zip.closeEntry();
				}
			}
		};
	}

	@Override
	public void closeStream(OutputStream stream) throws IOException {
		stream.close();
	}

	@Override
	public void closeWriter(Writer writer) throws IOException {
		writer.close();
	}

	@Override
	public void close() throws IOException {
		zip.close();
	}

	/**
	 * Adds the entry to an existing archive, replacing an entry of the same name.
	 */
	public static void append(File file, String localPath, DataProvider provider) throws IOException {
		ZipInputStreamFactory input = new ZipInputStreamFactory(file);
		try {
			ZipOutputStreamFactory output = input.createModificationFactory();
			boolean written = false;
			try {
				OutputStream stream = output.createFile(localPath);
				provider.provideData(stream);
				output.closeStream(stream);
				written = true;
			} finally {
				if (!written) {
					try {
						input.cancelModification();
					} catch (IOException ignored) {
						// keep the original exception
					}
				}
			}
			input.finishModification();
		} finally {
			input.close();
		}
	}
}
