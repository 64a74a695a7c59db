/*
 * Builds Plots from a text file by walking it line by line through the shared line field, which
 * readLine, getNumber and load all read and advance. A line starting with "# " titles a new Plot,
 * and the line two below it starts the variable lines, each holding "..." with the vector name
 * after it. Numeric rows then fill those vectors until an end-of-table line or end of file.
 */
package org.jallerex.plot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class PlotLoader {
	private String line;
	private BufferedReader reader;

	private boolean isVarName(String line) {
		return line.contains("..."); 
	}

	
	private String getVarName(String line) {
		int x = line.indexOf("...");
		return x != -1 ? line.substring(x + 3).trim() : "";		
	}
	
	private boolean beginWithNumber(String line) {
		int x = 0;
		for (; x < line.length() && " \t\n\r".indexOf(line.charAt(x)) != -1; x++);
		if (x == line.length())
			return false;
		if (line.charAt(x) == '-')
			x++;
		if (x == line.length() || !Character.isDigit(line.charAt(x)))
			return false;
		for (; x < line.length() && Character.isDigit(line.charAt(x)); x++);
		// True only when the first non-blank text is an optional minus, then digits, then a dot:
		// "-12.5" and "0." pass, while "7", "1e3" and ".5" fail, so such rows are skipped as
		// non-data.
		return x < line.length() && line.charAt(x) == '.';
	}
	
	/**
	 * A line with "MAX" or starting with '#' ends the table; a "# " line is then the next title.
	 */
	private boolean isEndOfTable(String line) {
		return line.contains("MAX") || line.length() != 0 && line.charAt(0) == '#';
	}
	
	private double getNumber() {
		while (line.length() > 0 && Character.isWhitespace(line.charAt(0))) 
			line = line.substring(1);
		int x;
		// Takes the longest run of number characters and leaves the rest in line, so for " -1.5e3
		// 2" it returns -1500.0 and line becomes " 2".
		for (x = 0; x < line.length() && isNumberChar(line.charAt(x)); x++);
		double value = Double.parseDouble(line.substring(0, x));
		line = line.substring(x);
		return value;
	}
	
	private boolean isNumberChar(char c) {
		return Character.isDigit(c) || "+-.eE".indexOf(c) != -1;
	}
	
	public Plots load(File path) throws IOException {
		reader = null;
		Plots plots = new Plots();
		if (!path.isFile())
			return null;
		try {
			reader = new BufferedReader(new FileReader(path));
			// && binds before ||, so a "# " title left in line by the previous table is handled
			// without reading; otherwise the next line is read, and null ends the loop.
			while (line != null && line.startsWith("# ") || readLine() != null) {
				if (line.startsWith("# ")) {
					line = line.substring(2);
					while (line.length() > 0 && Character.isWhitespace(line.charAt(0))) 
						line = line.substring(1);
					Plot plot = new Plot(line);
					readLine();
					readLine();
					if (line == null)
						return plots;
					while (line != null && isVarName(line)) {
						String buffer = getVarName(line);
						plot.getVectors().add(new Vector(buffer));
						readLine();
					}
					int l = plot.getVectors().size(), v = 0;
					boolean endoftable = false;
					if (l > 0) {
						while (!endoftable) {
							do {
								readLine();
								if (line == null || isEndOfTable(line))
									endoftable = true;
							} while (line != null && !beginWithNumber(line) && !endoftable);
							if (!endoftable) {
								// Values go to the vectors in turn; numbers past the last vector
								// on a row are dropped, and a short row leaves v set so the next
								// row continues from that vector.
								while (beginWithNumber(line) && v < l) {
									plot.getVectors().get(v++).add(getNumber());
								}
								if (v >= l) {
									v = 0;
								}
							}
						}
					}
					if (v != 0)
						System.err.println("malformed plot");
					// Plots with no vectors or at most one sample in the first vector are dropped.
					if (l > 0 && plot.getVectors().get(0).size() > 1) 
						plots.add(plot);
				}
			}		
		}
		finally {
			if (reader != null)
				reader.close();			
		}
		return plots;
	}
	private String readLine() throws IOException {	
		line = reader.readLine();
		return line;
	}
	
	private static final String INPUT = "C:\\Program Files\\Ralvazo\\data\\rlc5.o";
	
	public static void main(String[] args) throws IOException {
		new PlotLoader().load(new File(INPUT));
	}
}
