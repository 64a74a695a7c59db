/*
 * Reads characters from a string, starting at a given offset, and reports through getPosition how
 * far it has read.
 */
package org.jallerex.utils.io;

import java.io.Reader;

public class MyStringReader extends Reader {

	private String data;
	private int position;

	public MyStringReader(String data, int position) {
		this.data = data;
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	public void close() {}

	@Override
	public int read(char[] cbuf, int off, int len) {
		// At the end of the string trueLen is 0 and -1 is returned; before the end, a len of 0
		// gives 0.
		int trueLen = Math.min(len, data.length()-position);
		if (trueLen == 0)
			return position < data.length() ? 0 : -1;
		for (int i=0; i<trueLen; ++i)
			cbuf[i+off] = data.charAt(position+i);
		position += trueLen;
		return trueLen;
	}
}
