package org.jallerex.utils.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Presents the localPath subdirectory of another factory. Every path argument gets localPath+"/"
 * in front before it is passed on.
 */
public class InputStreamFactoryWrapper implements IInputStreamFactory {

	private IInputStreamFactory inner;
	private String localPath;

	public InputStreamFactoryWrapper(IInputStreamFactory inner, String localPath) {
		this.inner = inner;
		this.localPath = localPath;
	}

	@Override
	public InputStream getInputStream(String localPath) throws IOException {
		return inner.getInputStream(this.localPath+"/"+localPath);
	}

	@Override
	public boolean hasInputStream(String localPath) {
		return inner.hasInputStream(this.localPath+"/"+localPath);
	}

	@Override
	public void closeStream(InputStream stream) throws IOException {
		inner.closeStream(stream);
	}

	@Override
	public void close() throws IOException {
		inner.close();
	}

	@Override
	public String[] getFiles(String localPath) {
		return inner.getFiles(this.localPath+"/"+localPath);
	}

	@Override
	public String[] getAllFiles() {
		// The clone leaves the inner factory's array unchanged. Each name gets the prefix, so
		// "a.txt" becomes "sub/a.txt".
		String[] files = inner.getAllFiles().clone();
		for (int i=0; i<files.length; i++)
			files[i] = localPath+"/"+files[i];
		return files;
	}

	@Override
	public String getFilePath(String localPath) throws IOException {
		return inner.getFilePath(this.localPath+"/"+localPath);
	}

	@Override
	public long getLastModified(String localPath) {
		return inner.getLastModified(this.localPath+"/"+localPath);
	}

	@Override
	public void releaseFilePath(String localPath) {
		inner.releaseFilePath(this.localPath+"/"+localPath);
	}

	public String toString() {
		return "["+inner.toString()+"]/"+localPath;
	}

	/**
	 * The modification factory and the finish and cancel calls pass through with no prefix. Of the
	 * modification calls, only deleteFile maps its path.
	 */
	@Override
	public IOutputStreamFactory createModificationFactory() throws IOException {
		return inner.createModificationFactory();
	}

	@Override
	public void deleteFile(String localName) {
		inner.deleteFile(localPath+"/"+localName);
	}

	@Override
	public void finishModification() throws IOException {
		inner.finishModification();
	}

	@Override
	public void cancelModification() throws IOException {
		inner.cancelModification();
	}

	/**
	 * Uses a zip-backed factory when IOUtils.isZipFile accepts the file, otherwise a
	 * directory-backed one. Both receive the absolute path.
	 */
	public static IInputStreamFactory createInputStreamFactory(File file) throws IOException {
		if (IOUtils.isZipFile(file))
			return new ZipInputStreamFactory(file.getAbsolutePath());
		return new DirectoryInputStreamFactory(file.getAbsolutePath());
	}
}
