/*
 * Wraps a random-access file with one 32 KiB write buffer and a small cache of read blocks, and
 * encodes primitives and strings big-endian on top of them. filePointer marks where the pending
 * write bytes will land, so the logical position is filePointer plus the pending count. A seek to
 * a different position, any read, setLength, sync and close all flush those bytes to the inner
 * file first. Reads of up to 512 bytes go through at most 16 cached blocks, which are disjoint
 * ranges indexed by end offset and evicted least recently used. Every write and every setLength
 * empties that cache, so later reads go back to the file.
 */
package org.jallerex.utils.db;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.SyncFailedException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.misc.debug.DebugUtils;

public class BufferedRandomAccessFile implements IRandomAccessFile {

	private IRandomAccessFileBase inner;
	/**
	 * Eight-byte scratch array shared by the primitive write and read methods; write copies it out
	 * or writes it through before returning, so the next call may overwrite it.
	 */
	private byte writeBuffer[] = new byte[8];
	private static final int WRITE_BUFFER_SIZE = 32*1024;
	private static final int READ_BUFFER_SIZE = 512;
	private static final int READ_BUFFER_COUNT = 16;
	
	/**
	 * One cached block: data holds the bytes read from the range [end - length, end), and age
	 * orders blocks for eviction.
	 */
	private static class ReadBuffer
	{
		private byte [] data;
		private long end;
		private long age;
		/**
		 * Shared by every ReadBuffer, so each updateAge hands out an age larger than all earlier
		 * ones, and ages can serve as distinct map keys.
		 */
		private static long currentTime = 0;
		
		public ReadBuffer(IRandomAccessFileBase file, long offset, int length) throws IOException
		{
			file.seek(offset);
			data = new byte[length]; 
			// Either fills the whole block or throws EOFException, so a cached block never holds
			// unread bytes.
			readFully(file, data);
			end = offset + length;
			updateAge();
		}
		
		public long getStart()
		{
			return end - data.length;
		}
		
		public byte[] getData()
		{
			return data;
		}
		
		public int getSize()
		{
			return data.length;
		}
		
		public long getAge()
		{
			return age;
		}
		
		public void updateAge()
		{
			this.age = currentTime++;
		}

		public long getEnd() {
			return end;
		}
	}
	
	/**
	 * The same blocks are indexed two ways: by age to evict the oldest, and by end offset so
	 * readBuffered can find the first block ending after the position. Both maps must be changed
	 * together.
	 */
	TreeMap<Long, ReadBuffer> buffersByAge = new TreeMap<Long, BufferedRandomAccessFile.ReadBuffer>();
	TreeMap<Long, ReadBuffer> buffersByEnd = new TreeMap<Long, ReadBuffer>();
	
	private byte[] largeWriteBuffer = new byte[WRITE_BUFFER_SIZE];
	/**
	 * File offset where the pending bytes of largeWriteBuffer will land; the logical position is
	 * this value plus writeBufferLength.
	 */
	private long filePointer = 0;
	/**
	 * Known length of the inner file; it excludes bytes still pending in the write buffer.
	 */
	private long fileLength = 0;
	private int writeBufferLength = 0;
	private boolean allowAggregateWrite = true;
	private long totalBytesWritten;
	private int totalWriteOperations;
	private long totalBytesRead;
	private int totalReadOperations;

	/**
	 * Writes the pending bytes at filePointer and moves filePointer past them, so a flush leaves
	 * getFilePointer unchanged.
	 */
	private void flushWriteBuffer() throws IOException
	{
		if (writeBufferLength>0)
		{
			inner.seek(filePointer);
			totalBytesWritten += writeBufferLength;
			totalWriteOperations++;
			inner.write(largeWriteBuffer, 0, writeBufferLength);
			filePointer += writeBufferLength;
			fileLength = Math.max(fileLength, filePointer);
			writeBufferLength = 0;
		}
	}
	
	@Deprecated
	public BufferedRandomAccessFile(String fileName, String mode) throws IOException {
		this(new File(fileName), mode);
	}		
	
	public BufferedRandomAccessFile(File file, String mode) throws IOException {
		inner = new RandomAccessFile(file, mode);
		fileLength = inner.length();
	}
	
	public BufferedRandomAccessFile(IRandomAccessFileBase inner) throws IOException {
		this.inner = inner;
		fileLength = inner.length();
	}

	public void close() throws IOException {
		try {
			flushWriteBuffer();
		} finally {
			inner.close();
		}
	}

	public long length()
	{
		// Counts pending bytes too: fileLength 100, filePointer 90 and 20 pending bytes give 110.
		return Math.max(fileLength, getFilePointer());
	}

	public void seek(long pos) throws IOException {
		// Seeking to the current logical position keeps pending bytes buffered, so back-to-back
		// writes still merge. Any other target flushes first, because the pending bytes belong at
		// the old position.
		if (getFilePointer() != pos)
		{
			flushWriteBuffer();
			filePointer = pos;
		}
	}
	
	public long getFilePointer() {
		return filePointer + writeBufferLength;
	}

	public void setLength(long newLength) throws IOException {
		flushWriteBuffer();
		flushReadBuffer();
		inner.setLength(newLength);
		fileLength = newLength;
		// Clamps the position so it does not point past the truncated end.
		if (filePointer > newLength)
			filePointer = newLength;
	}
	
	public void sync() throws SyncFailedException, IOException {
		flushWriteBuffer();
		inner.sync();
	}

	// ================= Write methods ==========================	
	
	public void write(byte[] b) throws IOException
	{
		write(b, b.length);
	}
	
	public void write(byte[] b, int length) throws IOException
	{
		write(b,0,length);
	}
	
	public void write(byte[] b, int offset, int length) throws IOException
	{
		// Cached read blocks may cover the bytes about to change, so every write drops them.
		flushReadBuffer();
		// A write larger than the whole buffer bypasses it; pending bytes are flushed first so
		// they land before this data.
		if (length > WRITE_BUFFER_SIZE)
		{
			flushWriteBuffer();
			inner.seek(filePointer);
			inner.write(b, offset, length);
			filePointer += length;
			fileLength = Math.max(fileLength, filePointer);
		}
		else 
		{
			// With 30000 bytes pending, a 5000-byte write would pass 32768, so the 30000 bytes go
			// out first and the new data starts an empty buffer.
			if (length + writeBufferLength > WRITE_BUFFER_SIZE)
				flushWriteBuffer();

			System.arraycopy(b, offset, largeWriteBuffer, writeBufferLength, length);
			writeBufferLength += length;
			
		}
		
		// With aggregation off, each call reaches the inner file before it returns.
		if (allowAggregateWrite==false)
			flushWriteBuffer();
		
	}
	
	private void flushReadBuffer() {
		buffersByAge.clear();
		buffersByEnd.clear();
	}

	public void writeByte(byte v) throws IOException {
		writeBuffer[0] = v;
		write(writeBuffer, 1);
	}

	public void writeShort(short v)
	throws IOException {
		// High byte first, matching readShort.
		writeBuffer[0] = (byte)((v >>> 8) & 0xFF);
		writeBuffer[1] = (byte)((v >>> 0) & 0xFF);
		write(writeBuffer, 2);
	}

	public void writeInt(int v)
	throws IOException {
		writeBuffer[0] = (byte)((v >>> 24) & 0xFF);
		writeBuffer[1] = (byte)((v >>> 16) & 0xFF);
		writeBuffer[2] = (byte)((v >>>  8) & 0xFF);
		writeBuffer[3] = (byte)((v >>>  0) & 0xFF);
		write(writeBuffer, 4);        
	}

	public void writeLong(long v)
	throws IOException {
		writeBuffer[0] = (byte)((int)(v >>> 56) & 0xFF);
		writeBuffer[1] = (byte)((int)(v >>> 48) & 0xFF);
		writeBuffer[2] = (byte)((int)(v >>> 40) & 0xFF);
		writeBuffer[3] = (byte)((int)(v >>> 32) & 0xFF);
		writeBuffer[4] = (byte)((int)(v >>> 24) & 0xFF);
		writeBuffer[5] = (byte)((int)(v >>> 16) & 0xFF);
		writeBuffer[6] = (byte)((int)(v >>>  8) & 0xFF);
		writeBuffer[7] = (byte)((int)(v >>>  0) & 0xFF);
		write(writeBuffer, 8);
	}
	
	public void writeUTF(String value) throws IOException
	{
		byte bytes[] = IOUtils.toUtfSmall(value);

		write(bytes);
	}
	
	public void writeUTFHuge(String value) throws IOException
	{
		byte bytes[] = IOUtils.toUtfHuge(value);

		write(bytes);
	}
	
	public void writeBoolean(boolean v) throws IOException
	{
		writeBuffer[0] = (byte)(v?1:0);
		write(writeBuffer, 1);
	}
	
	private int read(byte[] buffer, int length) throws IOException
	{
		return read(buffer, 0, length);
	}
	
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		// Flushing first puts pending bytes into the inner file and makes filePointer equal the
		// logical position being read from.
		flushWriteBuffer();
		
		// Reads over 512 bytes go straight to the file and are not cached; smaller reads go
		// through readBuffered.
		if (length > READ_BUFFER_SIZE)
		{
			inner.seek(filePointer);
			readFully(buffer, offset, length);
			totalReadOperations++;
			totalBytesRead += length;
		}
		else 
		{
			readBuffered(buffer, offset, length);
		}
		// readBuffered does not move the position, so both paths advance it here. A short file
		// raises EOFException rather than a short count, so the return value is always length.
		filePointer += length;
		
		return length;
	}
	
	public final void readFully(byte[] data, int offset, int length) throws IOException
	{
		readFully(inner, data,offset,length);
	}
	
	public static final void readFully(IRandomAccessFileBase file, byte[] data) throws IOException
	{
		readFully(file,data,0,data.length);		
	}
	
	/**
	 * Loops because one inner read may return fewer bytes than asked; a negative count means end
	 * of file.
	 */
	public static final void readFully(IRandomAccessFileBase file, byte[] data, int offset, int length) throws IOException
	{
		int n = 0;
		do {
			int count = file.read(data, offset + n, length - n);
			if (count < 0)
				throw new EOFException();
			n += count;
		} while (n < length);		
	}
	
	
	/**
	 * Copies length bytes from the current position. It walks cached blocks in order of end
	 * offset, reads fresh blocks for holes between them, and reads one more block past the last
	 * one if bytes are still missing.
	 */
	private void readBuffered(byte[] data, int offset, int length) throws IOException
	{		
		{
			int ptr = 0;
			long startOffeset = getFilePointer();
			// The key position + 1 selects, in ascending order, the blocks whose end lies beyond
			// the position: every block that can still hold a needed byte.
			SortedMap<Long, ReadBuffer> tailMap = buffersByEnd.tailMap(new Long(getFilePointer() + 1));
			
			// New blocks join the maps only after the loop, because adding to buffersByEnd while
			// iterating its tailMap view would fail.
			ArrayList<ReadBuffer> createdBuffers = new ArrayList<ReadBuffer>(); 
			for(Map.Entry<Long, ReadBuffer> entry : tailMap.entrySet())
			{
				long start;
				ReadBuffer buffer = entry.getValue();
						
				start = buffer.getStart();
				long gap = start - (startOffeset + ptr);

				// fill the hole before the next cached buffer with a fresh read
				if (gap > 0)
				{
					// The hole block is capped at the gap so blocks never overlap. Position 1000,
					// 100 bytes wanted and a next block at 1300 give a block of min(max(100, 512),
					// 300) = 300 bytes, of which 100 are copied.
					ReadBuffer newBuffer = new ReadBuffer(inner, startOffeset + ptr, (int)Math.min(Math.max(length - ptr,READ_BUFFER_SIZE), gap));
					totalReadOperations++;
					totalBytesRead += newBuffer.getSize();
					createdBuffers.add(newBuffer);
					int usefulData = Math.min(length - ptr, newBuffer.getSize());
					System.arraycopy(newBuffer.getData(), 0, data, offset + ptr, usefulData);
					ptr += usefulData;
					if (ptr==length)
						break;
					// If the hole block did not finish the request, it covered the whole gap, so
					// the position now equals the cached block's start.
					gap = 0;
				}

				// A non-positive gap means the position lies inside this block, -gap bytes from
				// its start. Block [512, 1024) and position 600 give gap -88, so copying starts at
				// index 88 and takes at most 424 bytes.
				int usefulData = (int) Math.min(length - ptr, buffer.getSize() + gap);
				System.arraycopy(buffer.getData(), (int) -gap, data, offset + ptr, usefulData);
				ptr += usefulData;
				
				markAccess(buffer);
				if (ptr==length)
					break;
			}
			if (ptr < length)
			{
				// No cached block lies beyond here. Fail if the remaining bytes run past the known
				// end of file; otherwise read up to 512 bytes, stopping at that end. fileLength
				// 1100 and position 1000 give a 100-byte block.
				if (fileLength - (startOffeset + ptr) < length - ptr)
					throw new EOFException();
				ReadBuffer newBuffer = new ReadBuffer(inner, startOffeset + ptr, (int)Math.min(READ_BUFFER_SIZE, fileLength-(startOffeset + ptr)));
				totalReadOperations++;
				totalBytesRead += newBuffer.getSize();
				createdBuffers.add(newBuffer);
				int usefulData = length-ptr;
				System.arraycopy(newBuffer.getData(), 0, data, offset + ptr, usefulData);
				ptr += usefulData;
			}
			for(ReadBuffer buffer : createdBuffers)
			{
				buffersByAge.put(new Long(buffer.getAge()), buffer);
				buffersByEnd.put(new Long(buffer.getEnd()), buffer);
			}
		}
		
		releaseBuffers();
		
	}


	/**
	 * Evicts the oldest blocks until at most 16 remain, removing each from both maps.
	 */
	private void releaseBuffers() {
		while (buffersByAge.size() > READ_BUFFER_COUNT)
		{
			Long oldest = buffersByAge.firstKey();
			ReadBuffer buffer = buffersByAge.get(oldest);
			buffersByAge.remove(oldest);
			buffersByEnd.remove(new Long(buffer.getEnd()));
		}
	}
	
	private void markAccess(ReadBuffer buffer)
	{
		// The age is the map key, so the entry must be removed before the age changes and re-added
		// after.
		buffersByAge.remove(new Long(buffer.getAge()));
		buffer.updateAge();
		buffersByAge.put(new Long(buffer.getAge()), buffer);
	}
	
	public boolean readBoolean() throws IOException {
		read(writeBuffer, 1);
		return (writeBuffer[0] != 0);
	}
	
	public String readUTF() throws IOException {
		int utflen = readShort();
		// The length prefix is unsigned 16-bit, but it is read as a signed short, so a negative
		// value is masked: -1 becomes 65535.
		if (utflen<0)
			utflen&=0xffff;
		byte[] bytes = new byte[utflen];
		read(bytes, utflen);
		return IOUtils.decodeUtf(bytes);
	}
	
	public String readUTFHuge() throws IOException {
		int utflen = readInt();
		byte[] bytes = new byte[utflen];
		read(bytes, utflen);
		return IOUtils.decodeUtf(bytes);
	}
	
	public byte readByte() throws IOException {
		read(writeBuffer, 1);
		return writeBuffer[0];
	}
	
	public short readShort() throws IOException {
		read(writeBuffer, 2);
		if (writeBuffer[0]!=0 || writeBuffer[1]<0)
			DebugUtils.breakpoint();
		
		return (short)(((writeBuffer[0] & 0xFF) << 8) + ((writeBuffer[1] & 0xFF) << 0));
	}
	
	public int readInt() throws IOException {
		read(writeBuffer, 4);
		return ((writeBuffer[0] & 0xFF) << 24) + ((writeBuffer[1] & 0xFF) << 16) + 
		((writeBuffer[2] & 0xFF) <<  8) + ((writeBuffer[3] & 0xFF) <<  0);
	}
	
	/**
	 * Decodes count big-endian ints in chunks of 1000, so the scratch array stays at most 4000
	 * bytes. A count of 2500 runs ceil(2500/1000) = 3 chunks of 1000, 1000 and 500. A count of 0
	 * returns an empty array.
	 */
	public int [] readInts(int count) throws IOException
	{
		int INTS_AT_ONCE = 1000;
		int INT_SIZE = 4;
		byte [] buffer = new byte [Math.min(INTS_AT_ONCE ,count) * INT_SIZE];
		int [] dest = new int [count];
		int loops = (count + INTS_AT_ONCE - 1) / INTS_AT_ONCE;  
		int offset = 0; 
		for(int j=0; j<loops; j++)
		{
			int size = Math.min(count - offset, INTS_AT_ONCE);
			read(buffer, size * INT_SIZE);
			for(int i=0; i<size; i++)
			{
				int byteIndex = i * INT_SIZE; 
				dest[offset + i] =  
				  ((buffer[byteIndex] & 0xFF) << 24) +  
				  ((buffer[byteIndex+1] & 0xFF) << 16) +  
				  ((buffer[byteIndex+2] & 0xFF) << 8) + 
				  ((buffer[byteIndex+3] & 0xFF) << 0);
			}
			offset+=size;
		}
		return dest;
	}
	
	public short [] readShorts(int count) throws IOException
	{
		int SHORTS_AT_ONCE = 1000;
		int SHORT_SIZE = 2;
		byte [] buffer = new byte [Math.min(SHORTS_AT_ONCE ,count) * SHORT_SIZE];
		short [] dest = new short [count];
		int loops = (count + SHORTS_AT_ONCE - 1) / SHORTS_AT_ONCE;  
		int offset = 0; 
		for(int j=0; j<loops; j++)
		{
			int size = Math.min(count - offset, SHORTS_AT_ONCE);
			read(buffer, size * SHORT_SIZE);
			for(int i=0; i<size; i++)
			{
				int byteIndex = i * SHORT_SIZE; 
				dest[offset + i] =  
				  (short)
				  (((buffer[byteIndex] & 0xFF) << 8) + 
				  (buffer[byteIndex+1] & 0xFF));
			}
			offset+=size;
		}
		return dest;
	}

	public byte [] readBytes(int count) throws IOException
	{
		int BYTES_AT_ONCE = 1000;
		int BYTE_SIZE = 1;
		byte [] buffer = new byte [Math.min(BYTES_AT_ONCE ,count) * BYTE_SIZE];
		byte [] dest = new byte [count];
		int loops = (count + BYTES_AT_ONCE - 1) / BYTES_AT_ONCE;  
		int offset = 0; 
		for(int j=0; j<loops; j++)
		{
			int size = Math.min(count - offset, BYTES_AT_ONCE);
			read(buffer, size * BYTE_SIZE);
			for(int i=0; i<size; i++)
			{
				int byteIndex = i * BYTE_SIZE; 
				dest[offset + i] = buffer[byteIndex];
			}
			offset+=size;
		}
		return dest;
	}
	
	public long readLong() throws IOException {
		read(writeBuffer, 8);
		int high = 
			((writeBuffer[0] & 0xFF) << 24) + 
			((writeBuffer[1] & 0xFF) << 16) + 
			((writeBuffer[2] & 0xFF) <<  8) + 
			((writeBuffer[3] & 0xFF) <<  0);
		int low = 
			((writeBuffer[4] & 0xFF) << 24) + 
			((writeBuffer[5] & 0xFF) << 16) + 
			((writeBuffer[6] & 0xFF) <<  8) + 
			((writeBuffer[7] & 0xFF) <<  0);
		// The low word is masked so its sign bit does not spill into the high word.
		return (((long)high) << 32) + (((long)low) & 0xffffffffL);
	}

	public int read(byte[] b) throws IOException
	{
		return read(b, b.length);
	}
	
	public void setAllowAggregateWrite(boolean value)
	{
		allowAggregateWrite = value;
	}

	public long getTotalBytesWritten() {
		return totalBytesWritten;
	}

	public int getTotalWriteOperations() {
		return totalWriteOperations;
	}

	public long getTotalBytesRead() {
		return totalBytesRead;
	}

	public int getTotalReadOperations() {
		return totalReadOperations;
	}

	public FileChannel getChannel() {
		return inner.getChannel();
	}
	
	
}
