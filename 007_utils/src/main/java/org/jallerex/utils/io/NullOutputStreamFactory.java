/*
 * Each createFile variant records the path through registerLocalPath and returns a
 * NullOutputStream. Size, crc, timestamp and file arguments are ignored. Closing streams, writers
 * or the factory does nothing.
 */
package org.jallerex.utils.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class NullOutputStreamFactory extends AbstractOutputStreamFactory {

	public OutputStream createFile(String localPath) {
		registerLocalPath(localPath);
		return new NullOutputStream();
	}

	public OutputStream createFile(String localPath, long size, long crc) {
		return createFile(localPath);
	}

	public OutputStream createFile(String localPath, long timeStamp) {
		return createFile(localPath);
	}

	@Override
	public OutputStream createFile(String localPath, File path) throws IOException {
		return createFile(localPath);
	}

	@Override
	public void closeStream(OutputStream stream) {
	}

	@Override
	public void closeWriter(Writer writer) throws IOException {
	}

	@Override
	public void close() {
	}
}
