/*
 * Stores text as UTF-8 bytes in the shared StringPool and keeps only the long reference that
 * addData returns. length, charAt and subSequence each decode the whole string again through
 * toString, so lengths and indexes count chars, not bytes.
 */
package org.jallerex.utils.text.stringPool;

import java.io.UnsupportedEncodingException;

import org.jallerex.utils.lang.Exceptions;

public class LightString implements CharSequence {
	private static final String CHARSET = "UTF-8";
	private static StringPool strongRef;
	private long ref;

	public LightString(String text) {
		byte[] data;
		try {
			data = text.getBytes(CHARSET);
			// This instance field keeps the weakly held pool reachable while this object lives;
			// lockPool does the same through a static field.
			pool = StringPool.getInstance();
			ref = pool.addData(data);
		} catch (UnsupportedEncodingException e) {
			throw Exceptions.wrap(e);
		}
	}

	public LightString(long ref) {
		this.ref = ref;
	}

	public int length() {
		return this.toString().length();
	}

	public long getRef() {
		return ref;
	}

	public char charAt(int index) {
		return this.toString().charAt(index);
	}

	public CharSequence subSequence(int start, int end) {
		return this.toString().subSequence(start, end);
	}

	public String toString() {
		try {
			return new String(StringPool.getInstance().getData(ref), CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw Exceptions.wrap(e);
		}
	}

	public static void flushPool() {
		StringPool.getInstance().flush();
	}

	public static void lockPool() {
		strongRef = StringPool.getInstance();
	}

	private StringPool pool;
}
