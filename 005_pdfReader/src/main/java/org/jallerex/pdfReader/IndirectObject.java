/*
 * Holds one numbered PDF object: an inner value, usually a PdfDictionary, plus optional stream
 * bytes. write first sets /Length from the data, then emits the header through writeRef, the inner
 * value, the stream between "stream" and "endstream", and finally "endobj". Decoding reads /Filter
 * and inflates the data only when the first filter is /FlateDecode or its short form /Fl; with any
 * other filter the bytes stay as stored. translate renumbers the object and its inner value
 * through a table, and clone copies the inner value when it can be cloned.
 */
package org.jallerex.pdfReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.PublicCloneable;

public class IndirectObject extends Writable implements IStreamObject {

	private int index;
	private byte[] data;
	/**
	 * Any parsed value; methods that read or write dictionary entries need it to be a
	 * PdfDictionary.
	 */
	private Object inner;

	public int getIndex() {
		return index;
	}

	public Object getInner() {
		return inner;
	}

	public PdfDictionary getInnerDict() {
		return inner instanceof PdfDictionary ? (PdfDictionary) inner : null;
	}

	public IndirectObject(int index) {
		this.index = index;
	}

	public IndirectObject(int index, Object inner, byte[] stream) {
		this.index = index;
		this.inner = inner;
		this.data = stream;
	}

	public IndirectObject(int index, Object inner) {
		this.index = index;
		this.inner = inner;
	}

	@Override
	public void write(OutputStream outStream) throws IOException {
		writeRef(outStream, index);
		if (data != null) {
			PdfDictionary dict = getInnerDict();
			// /Length is refreshed from the current data, so data replaced through setData is
			// written with a matching length; a stream object must have a PdfDictionary inner
			// value.
			dict.put("/Length", data.length);
		}
		if (inner instanceof IPdfEntity)
			((IPdfEntity) inner).write(outStream);
		else if (inner != null)
			write(outStream, inner.toString());
		write(outStream, "\n");
		if (data != null) {
			write(outStream, "stream\n");
			write(outStream, data);
			write(outStream, "endstream\n");
		}
		write(outStream, "endobj\n");
	}

	@Override
	public void translate(Hashtable<Integer, Integer> translationTable) {
		// The table must contain this object's number; a missing entry gives null, and unboxing it
		// throws a NullPointerException.
		index = translationTable.get(index);
		if (inner instanceof IPdfEntity)
			((IPdfEntity) inner).translate(translationTable);
	}

	public Object get(String key) {
		PdfDictionary dict = getInnerDict();
		return dict != null ? dict.get(key) : null;
	}

	/**
	 * Throws a ClassCastException unless inner is a PdfDictionary.
	 */
	public void put(String key, Object value) {
		((PdfDictionary) inner).put(key, value);
	}

	public String[] getFilters() {
		Object filter = get("/Filter");
		// An array of filters gives each element's text; a single name is trimmed and split on
		// spaces, and there is null when /Filter is absent.
		if (filter instanceof PdfArray)
			return CollectionUtils.transformArray(((PdfArray) filter).getElements(), new CollectionUtils.Transformer<Object, String>() {
				@Override
				public String transform(Object value) {
					return value.toString();
				}
			}, String.class);

		return filter != null ? filter.toString().trim().split(" ") : null;
	}

	@Override
	public byte[] getDataDecoded() throws IOException {
		return IOUtils.loadBinaryFile(getStreamDecoded());
	}

	@Override
	public byte[] getData() {
		return data;
	}

	public InputStream getStreamDecoded() {
		String[] filters = getFilters();
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		// Only the first filter is checked, and no later filter is applied.
		if (filters != null && isFlateDecode(filters[0]))
			return new InflaterInputStream(stream);
		return stream;
	}

	private boolean isFlateDecode(String filter) {
		return filter.equals("/FlateDecode") || filter.equals("/Fl");
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public IndirectObject clone() {
		// Only an inner value that is PublicCloneable gets its own copy here.
		IndirectObject clone = (IndirectObject) super.clone();
		if (inner instanceof PublicCloneable)
			clone.inner = ((PublicCloneable) inner).clone();
		return clone;
	}

	@Override
	public Map<String, Object> getDictionary() {
		// Returns null when inner is not a dictionary.
		return getInnerDict();
	}

}
