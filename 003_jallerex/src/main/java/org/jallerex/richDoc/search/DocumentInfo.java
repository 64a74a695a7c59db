/*
 * Holds a document's title, URL and parent-document index, and serializes them as two UTF strings
 * followed by an int. The write methods and both load methods use the same field order, so a
 * record written to a stream can be read back from a stream or from a random-access file.
 */
package org.jallerex.richDoc.search;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jallerex.utils.db.IRandomAccessFile;
import org.jallerex.utils.io.IOUtils;

public class DocumentInfo {
	private String title;
	private String url;
	private int parentDocument;
	
	public DocumentInfo(String title, String url, int parentDocument) {
		this.title = title;
		this.url = url;
		this.parentDocument = parentDocument;
	}

	public int getParentDocument() {
		return parentDocument;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void write(OutputStream stream) throws IOException {
		write(stream, 0);
	}

	public void write(OutputStream stream, int reindexOffset)
			throws IOException {
		// A null title is written as an empty string, so loading it back yields "" rather than
		// null.
		IOUtils.writeUTF(stream, title != null ? title : "");
		IOUtils.writeUTF(stream, url);
		// -1 marks "no parent" and is stored unchanged; any other index is shifted, e.g. parent 3
		// with offset 10 is stored as 13.
		IOUtils.writeInt(stream, parentDocument == -1 ? -1
				: parentDocument + reindexOffset);
	}

	public static DocumentInfo load(IRandomAccessFile file) throws IOException {
		String title = file.readUTF();
		String url = file.readUTF();
		int parentDocument = file.readInt();
		return new DocumentInfo(title, url, parentDocument);
	}

	public static DocumentInfo load(InputStream stream) throws IOException {
		String title = IOUtils.readUTF(stream);
		String url = IOUtils.readUTF(stream);
		int parentDocument = IOUtils.readInt(stream);
		return new DocumentInfo(title, url, parentDocument);
	}

	@Override
	public String toString() {
		return title;
	}

}
