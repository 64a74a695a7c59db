/*
 * Reads an ExtGState dictionary: /Name as it is, /BG and /UCR resolved through the reader, and
 * /OPM and /SM only when present, otherwise left at zero.
 */
package org.jallerex.pdfReader;

import java.io.IOException;
import java.util.Map;

public class PdfExtState {

	private Object name;
	
	private Map<String, Object> blackGeneration;
	
	private Map<String, Object> undercolorRemoval;
	
	private int overprintMode;
	
	private double smoothnessTolerance;

	public PdfExtState(Map<String, Object> dict, PdfReader reader) throws IOException {
		name = dict.get("/Name");
		blackGeneration = reader.resolveDict(dict, "/BG");
		undercolorRemoval = reader.resolveDict(dict, "/UCR");
		if (dict.containsKey("/OPM"))
			overprintMode = (Integer) dict.get("/OPM");
		if (dict.containsKey("/SM"))
			smoothnessTolerance = ((Number) dict.get("/SM")).doubleValue();
	}
	
}
