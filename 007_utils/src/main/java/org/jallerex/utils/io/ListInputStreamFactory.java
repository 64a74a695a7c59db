/*
 * Serves files from one directory by joining dir, a slash and the requested path. getFiles returns
 * the list of names fixed at construction, whatever path is asked. Listing every file and all
 * modification calls except finishModification throw UnsupportedOperationException.
 * finishModification and close do nothing, and closeStream just closes the stream it is given.
 */
package org.jallerex.utils.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ListInputStreamFactory implements IInputStreamFactory {

	private String[] files;
	private File dir;

	public ListInputStreamFactory(File dir, String... files) {
		this.dir = dir;
		this.files = files;
	}

	public ListInputStreamFactory(File file) {
		// The single-file form uses the file's parent as dir and the file's name as the only
		// entry.
		this.dir = file.getParentFile();
		this.files = new String[] { file.getName() };
	}

	@Override
	public InputStream getInputStream(String localPath) throws IOException {
		return new FileInputStream(dir+"/"+localPath);
	}

	@Override
	public boolean hasInputStream(String localPath) {
		return new File(dir+"/"+localPath).isFile();
	}

	@Override
	public void closeStream(InputStream stream) throws IOException {
		stream.close();
	}

	@Override
	public void close() {
	}

	@Override
	public String[] getFiles(String localPath) {
		return files;
	}

	@Override
	public String[] getAllFiles() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getFilePath(String localPath) {
		return dir+"/"+localPath;
	}

	@Override
	public long getLastModified(String localPath) {
		// File.lastModified returns 0 when the file does not exist.
		return new File(dir+"/"+localPath).lastModified();
	}

	@Override
	public void releaseFilePath(String localPath) {
	}

	public String toString() {
		return "[dir] "+dir;
	}

	@Override
	public IOutputStreamFactory createModificationFactory() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteFile(String localName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void finishModification() throws IOException {
	}

	@Override
	public void cancelModification() throws IOException {
		throw new UnsupportedOperationException();
	}
}
