/*
 * Declares the positioning, length, raw byte transfer, sync and channel operations shared by the
 * disk-backed RandomAccessFile wrapper and, through IRandomAccessFile, the in-memory
 * MemoryRandomAccessFile.
 */
package org.jallerex.utils.db;

import java.io.IOException;
import java.io.SyncFailedException;
import java.nio.channels.FileChannel;

public interface IRandomAccessFileBase {

	public void seek(long pos) throws IOException;

	public long length() throws IOException;

	public void close() throws IOException;

	public void setLength(long newLength) throws IOException;

	public void sync() throws SyncFailedException, IOException;

	public long getFilePointer() throws IOException ;

	public void write(byte[] b, int off, int len) throws IOException;
	
	public int read(byte[] b, int off, int len) throws IOException;

	public FileChannel getChannel();
}
