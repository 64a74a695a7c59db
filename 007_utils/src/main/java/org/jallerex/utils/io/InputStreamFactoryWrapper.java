/*
 * Presents a subdirectory of another IInputStreamFactory as a factory of its own. Every method
 * that takes a path puts localPath and a slash in front of it before delegating. Closing and the
 * modification calls pass straight through. getAllFiles works the other way round: it filters the
 * inner listing to the prefix and strips the prefix off. The static createInputStreamFactory
 * chooses a zip-backed or a directory-backed factory for a file.
 */
package org.jallerex.utils.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class InputStreamFactoryWrapper implements IInputStreamFactory {

	private IInputStreamFactory inner;
	private String localPath;

	public InputStreamFactoryWrapper(IInputStreamFactory inner, String localPath) {
		this.inner = inner;
		this.localPath = localPath;
	}

	@Override
	public InputStream getInputStream(String localPath) throws IOException {
		// With localPath "sub", a request for "a.txt" reaches the inner factory as "sub/a.txt".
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
		// The inner result is returned as it is, so unlike getAllFiles no prefix is stripped here.
		return inner.getFiles(this.localPath+"/"+localPath);
	}

	@Override
	public String[] getAllFiles() {
		// Only names under the prefix are kept, without it, so "sub/a.txt" becomes "a.txt".
		ArrayList<String> files = new ArrayList<String>();
		for (String name : inner.getAllFiles())
			if (name.startsWith(localPath+"/"))
				files.add(name.substring(localPath.length()+1));
		return files.toArray(new String[files.size()]);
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

	@Override
	public IOutputStreamFactory createModificationFactory() throws IOException {
		// The inner modification factory is returned unwrapped, so paths written through it are
		// not prefixed with localPath.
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

	public static IInputStreamFactory createInputStreamFactory(File file) throws IOException {
		// IOUtils.isZipFile decides which kind is built; any other file is opened as a directory
		// by its absolute path.
		if (IOUtils.isZipFile(file))
			return new ZipInputStreamFactory(file.getAbsolutePath());
		return new DirectoryInputStreamFactory(file.getAbsolutePath());
	}
}
