/*
 * Converts line endings to '\n': each "\r\n" or "\n\r" pair, and each lone '\r' or '\n', becomes
 * one '\n'. Both read methods share prev, so a pair split across calls or buffer refills is still
 * merged into one. readDebug gives the same result one character at a time through read().
 */
package org.jallerex.utils.io;

import java.io.IOException;
import java.io.Reader;

public class NormalizeEndlinesReader extends Reader {
	private Reader innerReader;

	private static final int BUFFER_SIZE = 1024;
	private char[] buffer = new char[BUFFER_SIZE];
	private int bufferSize;
	/**
	 * '\r' or '\n' after an ending has been emitted, and -1 otherwise or after a pair is merged;
	 * so "\r\n\r" gives two '\n'.
	 */
	private int prev = -1;
	/**
	 * Index of the next unprocessed char in buffer, which holds bufferSize valid chars; bufferSize
	 * is -1 after the end.
	 */
	private int x;
	
	public NormalizeEndlinesReader(Reader innerReader) {
		this.innerReader = innerReader;
	}
	
	@Override
	public void close() throws IOException {
		innerReader.close();
	}
	
	public int read() throws IOException {
		int r = innerReader.read();
		if (r == -1)
			return -1;
		if (r == '\n') {
			if (prev == '\r') {
				prev = -1;
				// The second char of a pair is dropped, and the next char is read in its place.
				return read();
			}
			prev = '\n';
			return '\n';
		}
		else if (r == '\r') {
			if (prev == '\n') {
				prev = -1;
				return read();
			}
			prev = '\r';
			return '\n';
		}
		else {
			prev = -1;
			return r;
		}
	}

	public int readDebug(char[] cbuf, int off, int len) throws IOException {
		int read = 0;
		while (len > 0) {
			int r = read();
			if (r == -1)
				return read == 0 ? -1 : read;
			cbuf[off++] = (char)r;
			--len;
			++read;
		}
		return read;
	}
	
	public int read(char [] cbuf, int off, int len) throws IOException {
		if (bufferSize < 0)
			return -1;
		int copied = 0;
		while (len > 0) {
			while (x < bufferSize && len > 0) {
				if (buffer[x] == '\n') {
					if (prev == '\r')
						prev = -1;
					else {
						cbuf[off++] = '\n';
						--len;
						++copied;
						prev = '\n';
					}
				}
				else if (buffer[x] == '\r') {
					if (prev == '\n')
						prev = -1;
					else {
						cbuf[off++] = '\n';
						--len;
						++copied;
						prev = '\r';
					}
				}
				else {
					cbuf[off++] = buffer[x];
					--len;
					++copied;
					prev = -1;
				}
				++x;
			}
			// Refills only while cbuf still has room, so chars from x onward are kept for the next
			// call.
			if (len > 0) {
				x = 0;
				bufferSize = innerReader.read(buffer, 0, BUFFER_SIZE);
				if (bufferSize == -1)
					return copied > 0 ? copied : -1;
			}
		} 
		return copied;
	}
}
