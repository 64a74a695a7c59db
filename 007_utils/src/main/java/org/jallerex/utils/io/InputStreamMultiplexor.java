/*
 * Lets a fixed number of consumers each read the same single InputStream through their own stub
 * stream from getStream. All stubs share one buffer, and each stub keeps its own position in it. A
 * stub that reaches the end of the buffered data refills the buffer from the inner stream. When
 * the buffer is full, the consumed prefix is shifted out once every stub has read at least
 * minShift bytes. accessLock guards the buffer and modifyLock lets only one stub fill or shift at
 * a time. Every consumer must keep reading, because a full buffer waits for the slowest stub.
 */
package org.jallerex.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.lang.Exceptions;

public class InputStreamMultiplexor {

	private int consumers;
	private InputStream innerStream;
	private int minShift;
	private byte[] buffer;

	public static void main(String[] args) {

	}

	public InputStreamMultiplexor(InputStream innerStream, int consumers) {
		this(innerStream, consumers, 32*1024);
	}

	public InputStreamMultiplexor(InputStream innerStream, int consumers, int bufSize) {
		this.innerStream  = innerStream;
		this.consumers    = consumers;
		this.buffer       = new byte[bufSize];
		// minShift is a quarter of the buffer and at least 1: with the default 32768 bytes it is
		// 8192.
		this.minShift     = Math.max(1, buffer.length / 4);
	}

	/**
	 * Counts the end-of-data results given out by finished(); when the count equals consumers, the
	 * inner stream is closed.
	 */
	private int finished = 0; // synchronized over lock
	private int bufLength; // synchronized over lock
	private Lock accessLock = new ReentrantLock(false);
	private Condition canShift = accessLock.newCondition();
	private Condition canModify = accessLock.newCondition();
	/**
	 * True while one stub fills or shifts the buffer; other stubs wait on canModify until it is
	 * cleared.
	 */
	private AtomicBoolean modifyLock = new AtomicBoolean();
	/**
	 * Set once the inner stream's read returns -1, and never cleared after that.
	 */
	private volatile boolean endOfFile;

	private class InputStreamStub extends InputStream {

		/**
		 * Index in the shared buffer of this stub's next byte; shift lowers it for all stubs
		 * together.
		 */
		private volatile int bufPos;
		private boolean isUnregistered;

		@Override
		public int read() throws IOException {
			if (this.isUnregistered)
				return -1;
			accessLock.lock();
			try {
				if (finished())
					return -1;
				if (needsData())
					fillBuffer();
				// Checked again because the fill may have reached end of file without adding
				// bytes.
				if (finished())
					return -1;
				byte b = buffer[bufPos++];
				canShift.signalAll();
				// Maps the signed byte to 0..255 so that -1 stays the only end marker: byte -1
				// becomes 255.
				return b<0?((int)b)+256:(int)b;
			}
			finally {
				accessLock.unlock();
			}
		}

		// accessLock MUST be locked
		private boolean finished() throws IOException {
			// A stub is done only once the inner stream has ended and this stub has read
			// everything buffered; other stubs may still have bytes to read.
			if (endOfFile && needsData()) {
				canShift.signalAll(); // if we have waiting consumers
				++finished;
				if (finished == consumers)
					innerStream.close();
				return true;
			}
			return false;
		}

		public String toString() {
			return bufPos+": "+super.toString();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (isUnregistered)
				return -1;
			if (len == 0)
				return 0;
			accessLock.lock();
			try {
				if (finished())
					return -1;
				if (needsData())
					fillBuffer();
				if (finished())
					return -1;
				// Copies only what is buffered after this stub's position, so the result can be
				// fewer than len bytes.
				int read = Math.min(len, bufLength-bufPos);
				try { System.arraycopy(buffer, bufPos, b, off, read); }
				catch (ArrayIndexOutOfBoundsException e) {
					System.err.println("bufPos="+bufPos+", "+
										"b.length="+b.length+", "+
										"off="+off+", "+
										"read="+read);
					throw e;
				}
				bufPos += read;
				// Wakes a filler waiting in shift, because this stub's position may now have
				// reached minShift.
				canShift.signalAll();
				return read;
			}
			finally {
				accessLock.unlock();
			}
		}

		private boolean needsData() {
			return bufLength == bufPos;
		}

		// accessLock MUST be locked
		private void fillBuffer() throws IOException {
			// Short-circuit order matters: the flag is only taken when this stub still needs data
			// and is not finished.
			while (needsData() && !finished() && !modifyLock.compareAndSet(false, true))
				Concurrents.await(canModify);
			// Another stub may have filled the buffer in the meantime; then this stub returns
			// without holding modifyLock.
			if (! needsData() || finished())
				return; // race
			try {
				// A full buffer leaves no room for the read, so it must be compacted first.
				if (bufLength == buffer.length)
					shift();
				if (endOfFile) {
					return;
				}
				// release lock for inner.read() operations
				accessLock.unlock();
				int read = 0;
				try { read = innerStream.read(buffer, bufLength, buffer.length-bufLength); }
				catch (IOException e) { throw e; }
				catch (Throwable e) {
					System.err.println("bufLength="+bufLength+", "+
							"buffer.length-bufLength="+(buffer.length-bufLength));
					throw Exceptions.wrap(e);
				}
				finally { accessLock.lock(); }
				if (read == -1) {
					endOfFile = true;
				}
				else {
					assert bufLength + read <= buffer.length : read+" added to "+bufLength+", "
							+buffer.length+" exceeded by "+(bufLength + read-buffer.length);
					bufLength += read;
				}
			}
			finally {
				// Cleared in finally, so a failed read does not leave the other stubs waiting on
				// the flag.
				modifyLock.set(false);
				canModify.signalAll();
			}
		}

		// accessLock MUST be locked, modifyLock MUST be locked by the caller
		private void shift() {
			while (    ! endOfFile
			       && ! canShift())
				Concurrents.await(canShift);
			// The shift is the smallest position of any stub: with positions 9000 and 12000, the
			// first 9000 bytes are dropped and the positions become 0 and 3000.
			int shift = buffer.length; // should be > 0
			for (InputStreamStub s:stubs)
				shift = Math.min(s.bufPos, shift);
			assert shift > 0;
			for (InputStreamStub s:stubs)
				s.bufPos -= shift;
			System.arraycopy(buffer, shift, buffer, 0, bufLength-shift);
			bufLength -= shift;
		}

		private boolean canShift() {
			for (InputStreamStub s:stubs)
				if (s.bufPos < minShift)
					return false;
			return true;
		}
	}

	InputStreamStub[] stubs;

	/**
	 * Creates one stub per consumer on the first call; index must be below consumers.
	 */
	public synchronized InputStream getStream(int index) {
		if (stubs == null) {
			stubs = new InputStreamStub[consumers];
			for (int i=0; i<consumers; i++)
				stubs[i] = new InputStreamStub();
		}
		return stubs[index];
	}
}
