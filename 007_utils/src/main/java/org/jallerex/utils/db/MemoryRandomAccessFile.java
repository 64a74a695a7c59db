/*
 * Keeps a whole file's bytes in memory as a list of 1 MiB arrays, with one position and one
 * logical length shared by every read and write. init loads the file unless overwrite is set.
 * close writes bytes 0 to length-1 back, replacing the file; that is the only point where data
 * reaches disk, and a read-only instance skips it. Raw reads and writes split a range across chunk
 * boundaries. The typed methods encode values big-endian through a shared scratch buffer on top of
 * them.
 */
package org.jallerex.utils.db;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.jallerex.utils.io.IOUtils;

public class MemoryRandomAccessFile implements IRandomAccessFile {

	/**
	 * Position p lives in chunk p / CHUNK_SIZE at offset p % CHUNK_SIZE; all the index arithmetic
	 * below relies on this.
	 */
	private static final int CHUNK_SIZE = 1024 * 1024;

	private ArrayList<byte[]> chunks = new ArrayList<byte[]>();
	private long pos;
	/**
	 * Logical end of the data, which can be smaller than the capacity of the allocated chunks.
	 */
	private long length;
	private String fileName;
	private boolean readOnly;
	
	/**
	 * Overwrite is set, so init reads no file, the instance starts empty, and close replaces the
	 * file.
	 */
	public MemoryRandomAccessFile(String fileName) {
		try {
			init(fileName, false, true);
		} catch (IOException e) {
			throw new InternalError(e.getMessage());
		}
	}
	public MemoryRandomAccessFile(String fileName, boolean readOnly, boolean overwrite) throws IOException {
		init(fileName, readOnly, overwrite);
	}
	
	private void init(String fileName, boolean readOnly, boolean overwrite) throws IOException {
		this.readOnly = readOnly;
		this.fileName = fileName;
		// With overwrite, -1 marks that nothing is loaded. Otherwise File.length is used, which is
		// 0 for a missing file, and FileInputStream then throws FileNotFoundException.
		this.length = overwrite ? -1: new File(fileName).length();
		if (this.length == -1) {
			this.length = 0;
		} else {
			FileInputStream stream = null;
			try {
				stream = new FileInputStream(fileName);
				// Ceiling of length over CHUNK_SIZE, e.g. 2,500,000 bytes gives 2 + 1 = 3 chunks.
				// An empty file still gets one chunk into which zero bytes are read.
				int chunks = (int) ((this.length - 1) / CHUNK_SIZE) + 1;
				for (int i=0; i<chunks; i++) {
					// the last chunk holds the remaining bytes (a full chunk when the length is an exact multiple)
					int relTo = i == chunks - 1 ? (int) ((this.length - 1) % CHUNK_SIZE) + 1: CHUNK_SIZE;
					// Read-only instances size the last chunk to its data, e.g. 2,500,000 -
					// 2,097,152 = 402,848 bytes. Writable ones allocate full chunks so later
					// writes can fill them.
					byte[] chunk = new byte[readOnly ? relTo : CHUNK_SIZE];
					this.chunks.add(chunk);
					stream.read(chunk, 0, relTo);
				}
			} finally {
				if (stream != null) {stream.close();};
			}
		}
	}
	
	public void seek(long pos) {
		this.pos = pos;
	}


	public void write(byte b[], int off, int len) {
		// Example: pos 1,048,570 and len 10 span chunks 0 and 1. Six bytes go to offsets
		// 1,048,570..1,048,575 of chunk 0, and four go to offsets 0..3 of chunk 1.
		int chunkFrom = (int) (pos / CHUNK_SIZE);
		int chunkTo = (int) ((pos + len - 1) / CHUNK_SIZE);

		for (int i=chunkFrom; i<=chunkTo; i++) {
			// Missing chunks are appended zero-filled, so a write after a seek past the end leaves
			// a gap of zero bytes.
			while (i >= chunks.size()) {
				chunks.add(new byte[CHUNK_SIZE]);
			}
			byte[] chunk = chunks.get(i);
			int relFrom = i != chunkFrom ? 0: (int) (pos % CHUNK_SIZE);
			int relTo = i != chunkTo ? CHUNK_SIZE - 1: (int) ((pos + len - 1) % CHUNK_SIZE);
			int chunkLen = (relTo - relFrom) + 1;
			try {
				System.arraycopy(b, off, chunk, relFrom, chunkLen);
			} catch (ArrayIndexOutOfBoundsException e) {
				System.err.println("index out of bounds");
				System.err.println("pos=" + pos);
				System.err.println("len=" + len);
				System.err.println("b.length=" + b.length);
				System.err.println("off=" + off);
				System.err.println("relFrom=" + relFrom);
				System.err.println("relTo=" + relTo);
				System.err.println("chunkLen=" + chunkLen);
				throw e;
			}
			off += chunkLen;
		}
		this.pos += len;
		// The field pos has already moved past the written range, so length grows only when the
		// write ends beyond it.
		this.length = Math.max(pos, length);
	}


	public int read(byte b[], int off, int len) throws EOFException {
		// The whole range is checked first, so a read copies either all len bytes or nothing and
		// throws EOFException.
		if (pos + len > length) {
			throw new EOFException();
		}
		int chunkFrom = (int) (pos / CHUNK_SIZE);
		int chunkTo = (int) ((pos + len - 1) / CHUNK_SIZE);

		for (int i=chunkFrom; i<=chunkTo; i++) {
			if (i >= chunks.size()) {
				throw new EOFException();
			}
			byte[] chunk = chunks.get(i);
			int relFrom = i != chunkFrom ? 0: (int) (pos % CHUNK_SIZE);
			int relTo = i != chunkTo ? CHUNK_SIZE - 1: (int) ((pos + len - 1) % CHUNK_SIZE);
			int chunkLen = (relTo - relFrom) + 1;
			System.arraycopy(chunk, relFrom, b, off, chunkLen);
			off += chunkLen;
		}
		this.pos += len;

		// Always the requested count; unlike java.io reads, this never returns a short count or
		// -1.
		return len;
	}

	public long length() {
		return this.length;
	}
	
	public void close() throws IOException {
		if (this.readOnly) {
			return;
		}
		BufferedOutputStream stream = null;
		try {
			stream = new BufferedOutputStream(new FileOutputStream(fileName));
			int chunkTo = (int) ((this.length - 1) / CHUNK_SIZE);
			// For length 0 no chunk is written, but the stream was already opened, so the file
			// ends up empty.
			if (length > 0) {
				for (int i=0; i<=chunkTo; i++) {
					byte[] chunk = chunks.get(i);
					int relTo = i == chunkTo ? (int) ((this.length - 1) % CHUNK_SIZE) + 1: CHUNK_SIZE;
					stream.write(chunk, 0, relTo);
				}
			}
		} finally {
			if (stream != null) {stream.close();};
		}
	}


	/**
	 * Makes sure chunk index newLength / CHUNK_SIZE exists, e.g. 3,000,000 needs index 2, so three
	 * chunks. Shrinking only lowers length; chunks stay allocated.
	 */
	public void setLength(long newLength) {
		int reqChunkCount = (int) (newLength / CHUNK_SIZE);
		while (reqChunkCount >= chunks.size()) {
			chunks.add(new byte[CHUNK_SIZE]);
		}
		length = newLength;
	}


	/**
	 * Nothing to flush, since data is written only in close.
	 */
	public void sync() {
	}
	
	public void write(byte[] data) {
		write(data, 0, data.length);
	}
	
	public void write(byte[] data, int length) {
		write(data, 0, length);
	}

	
	/**
	 * Eight-byte scratch array reused by every typed read and write; each call fills and consumes
	 * it before returning.
	 */
	private byte[] writeBuffer = new byte[8];

	public void writeBoolean(boolean v) {
		writeBuffer[0] = (byte)(v?1:0);
		write(writeBuffer , 1);
	}

	public void writeByte(byte v) {
		writeBuffer[0] = v;
		write(writeBuffer , 1);
	}

	public void writeShort(short v) {
		// High byte first, e.g. 0x1234 is stored as 0x12 then 0x34, the order readShort
		// reassembles.
		writeBuffer[0] = (byte)((v >>> 8) & 0xFF);
		writeBuffer[1] = (byte)((v >>> 0) & 0xFF);
		write(writeBuffer , 2);
	}

	public void writeInt(int v) {
		writeBuffer[0] = (byte)((v >>> 24) & 0xFF);
		writeBuffer[1] = (byte)((v >>> 16) & 0xFF);
		writeBuffer[2] = (byte)((v >>>  8) & 0xFF);
		writeBuffer[3] = (byte)((v >>>  0) & 0xFF);
		write(writeBuffer , 4);
	}

	public void writeLong(long v) {
		writeBuffer[0] = (byte)((int)(v >>> 56) & 0xFF);
		writeBuffer[1] = (byte)((int)(v >>> 48) & 0xFF);
		writeBuffer[2] = (byte)((int)(v >>> 40) & 0xFF);
		writeBuffer[3] = (byte)((int)(v >>> 32) & 0xFF);
		writeBuffer[4] = (byte)((int)(v >>> 24) & 0xFF);
		writeBuffer[5] = (byte)((int)(v >>> 16) & 0xFF);
		writeBuffer[6] = (byte)((int)(v >>>  8) & 0xFF);
		writeBuffer[7] = (byte)((int)(v >>>  0) & 0xFF);
		write(writeBuffer , 8);
	}
	 
	public void writeUTF(String v) throws UTFDataFormatException {
		write(IOUtils.toUtfSmall(v));
	}

	public void writeUTFHuge(String v) throws UTFDataFormatException {
		write(IOUtils.toUtfHuge(v));
	}

	public int read(byte[] data) throws EOFException {
		return read(data, 0, data.length);
	}

	public int read(byte[] data, int length) throws EOFException {
		return read(data, 0, length);
	}

	public boolean readBoolean() throws EOFException {
		read(writeBuffer, 1);
		return writeBuffer[0] != 0;
	}

	private int ubyte(byte b) {
		// Maps negative bytes to 128..255, e.g. (byte) 0xFF, which is -1, gives 255, so shifted
		// bytes do not sign-extend.
		return b < 0 ? 256+b: b;
	}

	public byte readByte() throws EOFException {
		read(writeBuffer, 1);
		return writeBuffer[0];
	}

	public short readShort() throws EOFException {
		read(writeBuffer, 2);
		return (short) ((ubyte(writeBuffer[0]) << 8) + (ubyte(writeBuffer[1]) << 0));
	}

	public int readInt() throws EOFException {
		read(writeBuffer, 4);
		return (ubyte(writeBuffer[0])<<24) + (ubyte(writeBuffer[1])<<16) + (ubyte(writeBuffer[2])<<8) + (ubyte(writeBuffer[3])<<0);
	}

	public int[] readInts(int count) throws EOFException {
		final int INTS_AT_ONCE = 1000;
		final int INT_SIZE = 4;

		byte[] buffer = new byte[Math.min(INTS_AT_ONCE,count)*INT_SIZE];
		int[] dest = new int[count];

		// Decodes in batches of 1000 ints through a buffer of 4000 bytes, e.g. count 2,500 runs 3
		// loops of 1000, 1000 and 500. count 0 runs no loop and returns an empty array.
		int loops = (count + INTS_AT_ONCE - 1) / INTS_AT_ONCE;
		int offset = 0;
		for (int j = 0; j < loops; j++) {
			int size = Math.min(count - offset, INTS_AT_ONCE);
			read(buffer, size*INT_SIZE);
			for (int i = 0; i < size; i++) {
				int i4 = i*INT_SIZE;
				dest[offset+i] = (ubyte(buffer[i4]) << 24) + (ubyte(buffer[i4+1]) << 16) + (ubyte(buffer[i4+2]) << 8) + (ubyte(buffer[i4+3]) << 0); 
			}
			offset += size;
		}
		return dest;
	}

	public short[] readShorts(int count) throws IOException {
		final int SHORTS_AT_ONCE = 1000;
		final int SHORT_SIZE = 2;

		byte[] buffer = new byte[Math.min(SHORTS_AT_ONCE,count)*SHORT_SIZE];
		short[] dest = new short[count];

		int loops = (count + SHORTS_AT_ONCE - 1) / SHORTS_AT_ONCE;
		int offset = 0;
		for (int j = 0; j < loops; j++) {
			int size = Math.min(count - offset, SHORTS_AT_ONCE);
			this.read(buffer, size*SHORT_SIZE);
			for (int i = 0; i < size; i++) {
				int i4 = i*SHORT_SIZE;
				dest[offset+i] = (short) (((buffer[i4]&0xFF) << 8) + (buffer[i4+1]&0xFF)); 
			}
			offset += size;
		}
		return dest;
	}

	public byte[] readBytes(int count) throws IOException {
		final int BYTES_AT_ONCE = 1000;
		final int BYTE_SIZE = 1;

		byte[] buffer = new byte[Math.min(BYTES_AT_ONCE,count)*BYTE_SIZE];
		byte[] dest = new byte[count];

		int loops = (count + BYTES_AT_ONCE - 1) / BYTES_AT_ONCE;
		int offset = 0;
		for (int j = 0; j < loops; j++) {
			int size = Math.min(count - offset, BYTES_AT_ONCE);
			read(buffer, size*BYTE_SIZE);
			for (int i = 0; i < size; i++) {
				int i4 = i*BYTE_SIZE;
				dest[offset+i] = buffer[i4]; 
			}
			offset += size;
		}
		return dest;
	}

	public long readLong() throws EOFException {
		read(writeBuffer, 8);
		int i1 = (ubyte(writeBuffer[0])<<24) + (ubyte(writeBuffer[1])<<16) + (ubyte(writeBuffer[2])<<8) + (ubyte(writeBuffer[3])<<0);
		int i2 = (ubyte(writeBuffer[4])<<24) + (ubyte(writeBuffer[5])<<16) + (ubyte(writeBuffer[6])<<8) + (ubyte(writeBuffer[7])<<0);
		// The low half is masked to unsigned so its sign cannot subtract from the high half, e.g.
		// i2 = -1 adds 4,294,967,295.
		return ((long)i1 << 32) + (i2 & 0xFFFFFFFFL);
	}
			
	@SuppressWarnings("deprecation")
	public String readUTF() throws UTFDataFormatException, EOFException {
		// Expects an unsigned two-byte length, up to 65,535, followed by that many encoded bytes
		// for IOUtils.decodeUtf.
		int utflen = readShort() & 0xFFFF;
		byte[] bytearr = new byte[utflen];
		read(bytearr, utflen);
		return IOUtils.decodeUtf(bytearr);
	}
	
	public String readUTFHuge() throws IOException {
		int utflen = readInt();
		byte[] bytearr = new byte[utflen];
		read(bytearr, utflen);
		return IOUtils.decodeUtf(bytearr);
	}
	
	/**
	 * All four counters return 0; this class keeps no statistics.
	 */
	public int getTotalWriteOperations() {
		return 0;
	}
	
	public long getTotalBytesWritten() {
		return 0;
	}

	public int getTotalReadOperations() {
		return 0;
	}

	public long getTotalBytesRead() {
		return 0;
	}
	public long getFilePointer() {
		return this.pos;
	}

	public FileChannel getChannel() {
		return null;
	}

}
