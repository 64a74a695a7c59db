package org.jallerex.pdfReader;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.jallerex.utils.lang.HexEncoder;

/**
 * A PDF string, literal (...) or hex <...>, kept as its bytes. getValue reads each byte as one
 * char; write gives the hex form, which holds any byte.
 */
public class PdfStringConstant extends Writable {

	private byte[] data;

	public PdfStringConstant(byte[] data) {
		this.data = data;
	}

	public PdfStringConstant(String value) {
		data = new byte[value.length()];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) value.charAt(i);
	}

	public byte[] getData() {
		return data;
	}

	public String getValue() {
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	@Override
	public String toString() {
		return getValue();
	}

	@Override
	public void write(OutputStream outStream) throws IOException {
		write(outStream, "<" + HexEncoder.encode(data) + ">");
	}

	@Override
	public void translate(Hashtable<Integer, Integer> translationTable) {
	}
}
