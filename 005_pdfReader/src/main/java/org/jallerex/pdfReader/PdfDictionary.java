/*
 * Holds a PDF dictionary as a map from name keys to values that keeps the order in which entries
 * were put. write emits it as << ... >> with each key, a space, its value and a newline per entry.
 * translate hands the renumbering table on to every value that is itself an IPdfEntity, and clone
 * copies the values as well as the map.
 */
package org.jallerex.pdfReader;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jallerex.utils.lang.CollectionUtils;

/**
 * A PDF dictionary: name keys such as "/Type" in file order, written back as << /Key value ... >>.
 */
public class PdfDictionary extends LinkedHashMap<String, Object> implements IPdfEntity, IDictionary {

	public PdfDictionary() {
	}

	public PdfDictionary(Map<String, Object> dictionary) {
		super(dictionary);
	}

	@Override
	public Map<String, Object> getDictionary() {
		// The dictionary is its own map, so any change made through the returned map changes this
		// object.
		return this;
	}

	@Override
	public void write(OutputStream outStream) throws IOException {
		IndirectObject.write(outStream, "<<");
		for (Map.Entry<String, Object> e : entrySet()) {
			IndirectObject.write(outStream, e.getKey() + " ");
			IndirectObject.writeValue(outStream, e.getValue());
			IndirectObject.write(outStream, "\n");
		}
		IndirectObject.write(outStream, ">>");
	}

	@Override
	public void translate(Hashtable<Integer, Integer> translationTable) {
		for (Object value : values())
			if (value instanceof IPdfEntity)
				((IPdfEntity) value).translate(translationTable);
	}

	@Override
	public PdfDictionary clone() {
		// super.clone of a LinkedHashMap shares the value objects with the original, so each value
		// is then replaced by CollectionUtils.deepClone of it.
		PdfDictionary clone = (PdfDictionary) super.clone();
		for (Map.Entry<String, Object> e : clone.entrySet())
			e.setValue(CollectionUtils.deepClone(e.getValue()));
		return clone;
	}
}
