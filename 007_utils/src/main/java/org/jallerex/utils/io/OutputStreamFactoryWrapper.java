/*
 * Writes into a subdirectory of another IOutputStreamFactory by putting localPath in front of
 * every path. Closing passes straight through. filesCreated wraps the inner collection as a view
 * that cannot be changed.
 */
package org.jallerex.utils.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

import org.jallerex.utils.lang.StringUtils;

public class OutputStreamFactoryWrapper implements IOutputStreamFactory {

	private String localPath;
	private IOutputStreamFactory inner;

	public OutputStreamFactoryWrapper(String localPath, IOutputStreamFactory inner) {
		// Paths are later joined by plain concatenation, so this prefix ends in '/'; with "out/",
		// a file "a.txt" becomes "out/a.txt".
		this.localPath = StringUtils.addTail(localPath, "/");
		this.inner = inner;
	}

	@Override
	public OutputStream createFile(String localPath) throws IOException {
		return inner.createFile(this.localPath+localPath);
	}

	@Override
	public OutputStream createFile(String localPath, long timeStamp) throws IOException {
		return inner.createFile(this.localPath+localPath, timeStamp);
	}

	@Override
	public OutputStream createFile(String localPath, long size, long crc) throws IOException {
		return inner.createFile(this.localPath+localPath, size, crc);
	}

	@Override
	public void closeStream(OutputStream stream) throws IOException {
		inner.closeStream(stream);
	}

	@Override
	public void closeWriter(Writer writer) throws IOException {
		inner.closeWriter(writer);
	}

	@Override
	public void close() throws IOException {
		inner.close();
	}

	@Override
	public boolean fileCreated(String localPath) {
		// Asks about the prefixed path, matching the name under which createFile registered it.
		return inner.fileCreated(this.localPath+localPath);
	}

	@Override
	public OutputStream createFile(String localPath, File path) throws IOException {
		return inner.createFile(this.localPath+localPath, path);
	}

	@Override
	public Collection<String> filesCreated() {
		// Names are neither filtered to this prefix nor stripped of it; they come as the inner
		// factory holds them.
		final Collection<String> innerCreated = inner.filesCreated();
		// Iterator remove throws UnsupportedOperationException, and so does add, as
		// AbstractCollection's default; the inner collection cannot be changed through this view.
		return new AbstractCollection<String>() {

			@Override
			public Iterator<String> iterator() {
				final Iterator<String> it = innerCreated.iterator();
				return new Iterator<String>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}
					@Override
					public String next() {
						return it.next();
					}
					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}

			@Override
			public int size() {
				return innerCreated.size();
			}
		};
	}
}
