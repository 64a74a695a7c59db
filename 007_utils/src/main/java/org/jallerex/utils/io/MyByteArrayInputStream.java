/*
 * Byte array stream whose getBuf returns its backing array directly, without copying.
 */
package org.jallerex.utils.io;

import java.io.ByteArrayInputStream;

public class MyByteArrayInputStream extends ByteArrayInputStream {

	public MyByteArrayInputStream(byte[] buf) {
		super(buf);
	}

	public byte[] getBuf() {
		return buf;
	}
}
