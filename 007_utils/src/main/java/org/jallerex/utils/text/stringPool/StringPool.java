/*
 * Packs byte arrays end to end into 1 MiB chunks and returns a long that encodes chunk index,
 * offset and length; getData decodes that long to copy the bytes back out. getInstance holds the
 * pool only through a WeakReference, so once no caller holds it strongly a new, empty pool is
 * created and older references no longer match its chunks.
 */
package org.jallerex.utils.text.stringPool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class StringPool {
	public static synchronized StringPool getInstance() {
		StringPool instance = null;
		if (instanceRef != null)
			instance = instanceRef.get();
		if (instance == null) {
			instance = new StringPool();
			instanceRef = new WeakReference<StringPool>(instance);
		}
		return instance;
	}

	private static WeakReference<StringPool> instanceRef;

	synchronized long addData(byte[] data) {
		if (data.length >= CHUNK_CAPACITY) {
			throw new IllegalArgumentException();
		}

		if (chunkPos + data.length > CHUNK_CAPACITY) {
			newChunk();
		}
		// Length goes in bits 0–19, offset in bits 20–39 and chunk above them: chunk 2, offset
		// 100, length 5 gives (2<<40)+(100<<20)+5.
		long ref = encodeRef(chunks.size() - 1, chunkPos, data.length);
		System.arraycopy(data, 0, chunks.get(chunks.size() - 1), chunkPos, data.length);
		chunkPos += data.length;
		return ref;
	}

	synchronized byte[] getData(long ref) {
		int chunk = (int) (ref >> 40);
		int pos = (int) (ref >> 20 & 0xFFFFF);
		int len = (int) (ref & 0xFFFFF);
		byte[] data = new byte[len];
		System.arraycopy(chunks.get(chunk), pos, data, 0, len);
		return data;
	}

	private long encodeRef(long chunk, long pos, int length) {
		return (chunk << 40) + (pos << 20) + length;
	}

	private void newChunk() {
		chunks.add(new byte[CHUNK_CAPACITY]);
		chunkPos = 0;
	}

	synchronized void flush() {
		chunks.clear();
		// no chunk left, so the next addData must allocate one
		chunkPos = CHUNK_CAPACITY;
	}

	private static final int CHUNK_CAPACITY = 1 << 20;
	private ArrayList<byte[]> chunks = new ArrayList<byte[]>();
	private int chunkPos = CHUNK_CAPACITY;
}
