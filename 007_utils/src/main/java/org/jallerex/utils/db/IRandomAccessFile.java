/*
 * Declares the full read/write contract on top of the positioning and raw byte operations of
 * IRandomAccessFileBase. It adds single booleans, bytes, shorts, ints, longs and strings, bulk
 * array reads, and counters of read and write operations and bytes. MemoryRandomAccessFile
 * implements it.
 */
package org.jallerex.utils.db;

import java.io.IOException;

public interface IRandomAccessFile extends IRandomAccessFileBase {
	public void write(byte[] data) throws IOException;

	public void writeBoolean(boolean v) throws IOException;

	public void writeByte(byte v) throws IOException;

	public void writeShort(short v) throws IOException;

	public void writeInt(int v) throws IOException;

	public void writeLong(long v) throws IOException;

	public void writeUTF(String v) throws IOException;

	/**
	 * In MemoryRandomAccessFile the huge form is read back through a four-byte int length prefix
	 * rather than the unsigned two-byte prefix used by readUTF.
	 */
	public void writeUTFHuge(String v) throws IOException;
	
	public int read(byte[] data) throws IOException;
	
	public boolean readBoolean() throws IOException;

	public short readShort() throws IOException;

	public int readInt() throws IOException;

	public int[] readInts(int count) throws IOException;

	public short[] readShorts(int count) throws IOException;

	public byte[] readBytes(int count) throws IOException;

	public long readLong() throws IOException;

	public String readUTF() throws IOException;

	public String readUTFHuge() throws IOException;

	public int getTotalWriteOperations();

	public long getTotalBytesWritten();

	public int getTotalReadOperations();

	public long getTotalBytesRead();
	
	public byte readByte() throws IOException;
}
