/*
 * Accumulates a running count, sum, sum of squares, minimum and maximum of samples. Mean, sample
 * variance and standard deviation are derived from these without storing the samples. toXml writes
 * the five values as elements of a benchmarkData document. fromXml reads them back into a new
 * instance through the inner SAX handler, which sets the fields of its enclosing object.
 */
package org.jallerex.utils.lang;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class Statistics {
	
	private int n;
	private double sum;
	private double sumSquare;
	/**
	 * Extreme sentinels, so the first sample replaces both min and max.
	 */
	private double min = Double.MAX_VALUE;
	private double max = -Double.MAX_VALUE;
	
	public Statistics() {
	}
	
	private Statistics(int n, double sum, double sumSquare,
			double min, double max) {
		this.n = n;
		this.sum = sum;
		this.sumSquare = sumSquare;
		this.min = min;
		this.max = max;
	}
	
	public void addSample(double sample) {
		n++;
		sum += sample;
		sumSquare += sample * sample;
		min = Math.min(min, sample);
		max = Math.max(max, sample);
	}
	
	public double mean() {
		// With no samples this is 0/0, which is NaN.
		return sum / n;
	}
	
	public double variance() {
		// Sample variance with n - 1. Example: samples 1, 2 and 3 give sum 6 and sumSquare 14, so
		// (14 - 36/3) / 2 = 1. A single sample gives 0/0.
		return (sumSquare - sum * sum / n) / (n - 1);
	}
	
	public double stdDeviation() {
		return Math.sqrt(variance());
	}
	
	public double getMin() {
		return min;
	}
	
	public double getMax() {
		return max;
	}
	
	public String toString() {
		if (n == 0) {
			return "N/A";
		}
		if (n == 1) {
			return String.valueOf(mean());
		}
		// Reports the mean plus or minus two standard deviations.
		return mean() + " \u00b1 " + 2 * stdDeviation();
	}
	
	public Statistics scale(double factor) {
		// sumSquare scales by the square of factor. A negative factor swaps min and max: factor -2
		// on min 1 and max 3 gives min -6 and max -2.
		return new Statistics(n, factor * sum, factor * factor * sumSquare,
				factor < 0 ? max * factor : min * factor, factor < 0 ? min * factor : max * factor);
	}

	public void toXml(String fileName) throws IOException {
		XmlWriter writer = null;
		try {
			writer = new XmlWriter(new PrintWriter(new FileWriter(fileName)));
			writer.writeStartElement("benchmarkData");
			writer.writeElement("n", "value", "" + n);
			writer.writeElement("sum", "value", "" + sum);
			writer.writeElement("sumSquare", "value", "" + sumSquare);
			writer.writeElement("min", "value", "" + min);
			writer.writeElement("max", "value", "" + max);
			writer.writeEndElement("benchmarkData");
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
	
	class Handler extends DefaultHandler {
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Elements not named here are ignored, and fields with no element keep their defaults.
			if (qName.equals("n")) {
				n = Integer.parseInt(attributes.getValue("value"));
			} else if (qName.equals("sum")) {
				sum = Double.parseDouble(attributes.getValue("value"));
			} else if (qName.equals("sumSquare")) {
				sumSquare = Double.parseDouble(attributes.getValue("value"));
			} else if (qName.equals("min")) {
				min = Double.parseDouble(attributes.getValue("value"));
			} else if (qName.equals("max")) {
				max = Double.parseDouble(attributes.getValue("value"));
			}
		}
	}
	
	public static Statistics fromXml(String fileName) throws IOException {
		try {
			Statistics s = new Statistics();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(new File(fileName), s.new Handler());
			return s;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public boolean isEmpty() {
		return n == 0;
	}

	public void reset() {
		// Restores the same sentinels as the field initializers.
		sum = sumSquare = 0;
		min = Double.MAX_VALUE;
		max = -Double.MAX_VALUE;
		n = 0;
	}
}
