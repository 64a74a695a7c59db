package org.jallerex.utils.io;

import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Growable array of bytes, the binary counterpart of StringBuilder. Ints and strings are appended
 * in the big-endian form that IOUtils.readInt and readUTF read back.
 */
public class ByteBuilder {

	private byte[] data = new byte[16];
	private int length;

	private void ensureCapacity(int extra) {
		if (length + extra > data.length)
			data = Arrays.copyOf(data, Math.max(2 * data.length, length + extra));
	}

	public ByteBuilder append(byte b) {
		ensureCapacity(1);
		data[length++] = b;
		return this;
	}

	/**
	 * Appends the low 8 bits of b.
	 */
	public ByteBuilder appendByte(int b) {
		return append((byte) b);
	}

	public ByteBuilder append(byte[] bytes) {
		return append(bytes, 0, bytes.length);
	}

	public ByteBuilder append(byte[] bytes, int offset, int count) {
		ensureCapacity(count);
		System.arraycopy(bytes, offset, data, length, count);
		length += count;
		return this;
	}

	public ByteBuilder append(ByteBuilder other) {
		return append(other.data, 0, other.length);
	}

	public ByteBuilder append(ByteBuffer buffer) {
		int count = buffer.remaining();
		ensureCapacity(count);
		buffer.get(data, length, count);
		length += count;
		return this;
	}

	/**
	 * Appends the four bytes of value.
	 */
	public ByteBuilder append(int value) {
		ensureCapacity(4);
		length += 4;
		overwrite(length - 4, value);
		return this;
	}

	public ByteBuilder appendUTF(String text) throws UTFDataFormatException {
		return append(IOUtils.toUtfSmall(text));
	}

	/**
	 * Replaces the four bytes at position by value.
	 */
	public void overwrite(int position, int value) {
		for (int i = 0; i < 4; i++)
			data[position + i] = (byte) (value >>> (24 - 8 * i));
	}

	public void insert(ByteBuilder other, int position) {
		ensureCapacity(other.length);
		System.arraycopy(data, position, data, position + other.length, length - position);
		System.arraycopy(other.data, 0, data, position, other.length);
		length += other.length;
	}

	/**
	 * Removes the bytes from start up to, not including, end.
	 */
	public void delete(int start, int end) {
		System.arraycopy(data, end, data, start, length - end);
		length -= end - start;
	}

	public byte removeFirst() {
		byte first = data[0];
		delete(0, 1);
		return first;
	}

	public byte get(int index) {
		return data[index];
	}

	public int getLength() {
		return length;
	}

	public void clear() {
		length = 0;
	}

	/**
	 * A copy of exactly getLength() bytes.
	 */
	public byte[] getData() {
		return Arrays.copyOf(data, length);
	}

	public ByteBuffer asByteBuffer() {
		return ByteBuffer.wrap(data, 0, length);
	}

	public String getText(Charset charset) {
		return new String(data, 0, length, charset);
	}

	/**
	 * The bytes as text in the platform's charset.
	 */
	@Override
	public String toString() {
		return new String(data, 0, length);
	}

	/**
	 * A stream that appends what is written to it.
	 */
	public OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) {
				appendByte(b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				append(b, off, len);
			}
		};
	}
}
