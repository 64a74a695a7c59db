/*
 * Adapts java.io.RandomAccessFile to IRandomAccessFileBase by forwarding each call to one inner
 * instance. The instance is opened with the JDK mode string, such as "r" or "rw".
 */
package org.jallerex.utils.db;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.SyncFailedException;
import java.nio.channels.FileChannel;

public class RandomAccessFile implements IRandomAccessFileBase {
	private java.io.RandomAccessFile inner;
	
   @Deprecated
	public RandomAccessFile(String fileName, String mode) throws FileNotFoundException {
		this(new File(fileName), mode);
	}
	
	public RandomAccessFile(File file, String mode) throws FileNotFoundException {
		this.inner = new java.io.RandomAccessFile(file, mode);
	}
	
	public void seek(long pos) throws IOException {
		inner.seek(pos);
	}
	
	public void write(byte b[], int off, int len) throws IOException {
		inner.write(b, off, len);
	}

	public long length() throws IOException {
		return inner.length();
	}

	public void close() throws IOException {
		inner.close();
	}
		
	public void setLength(long newLength) throws IOException {
		inner.setLength(newLength);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		// Follows the JDK contract: it may return fewer bytes than asked, or -1 at end of file,
		// unlike MemoryRandomAccessFile, which throws EOFException.
		return inner.read(b, off, len);
	}

	public void sync() throws SyncFailedException, IOException {
		// Forces buffered data through the file descriptor to the storage device, not just to the
		// operating system.
		inner.getFD().sync();
	}

	public long getFilePointer() throws IOException {
		return inner.getFilePointer();
	}

	public FileChannel getChannel() {
		return inner.getChannel();
	}
	
}
