/*
 * A Rule ties an expression, evaluated by Parser over a plot at a given time, to a named X3D node,
 * a type and a mask string in which every "*" is replaced by the formatted value. Rules are saved
 * to and loaded from a rules/rule XML document. writeX3d exports a rule as interpolator and ROUTE
 * elements by sampling the expression along the plot's independent vector, and updateNode applies
 * it to a live IX3DScene. A rule of type color is stored and loaded, but writeX3d and updateNode
 * produce nothing for it.
 */
package net.ralvazo.jdc.g3d;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.jallerex.plot.IVector;
import org.jallerex.plot.Plot;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class Rule {
	public enum Type {
		orientation, position, color
	}

	private String x3dNode, expression;

	private Type type = Type.orientation;
	private String mask;
	/**
	 * Minimum time step between intermediate samples written by writeX3d.
	 */
	private double res = 0.1;

	public Rule(String expression, String x3dNode, Type type, String mask) {
		this.expression = expression;
		this.x3dNode = x3dNode;
		this.type = type;
		this.mask = mask;

	}

	/**
	 * Writes every rule under a single rules root element, then flushes the writer.
	 */
	public static void write(OutputStream stream, Collection<Rule> rules)
			throws IOException {
		XmlWriter writer = XmlWriter.createWriter(stream);
		writer.writeStartElement("rules");

		for (Rule r : rules)
			r.writeXml(writer);

		writer.writeEndElement("rules");

		writer.flush();
	}

	public void writeXml(XmlWriter writer) {
		writer
				.writeStartElement("rule", "expression", expression, "x3dNode",
						x3dNode, "type", type.toString(), "mask", mask);
		writer.writeEndElement("rule");
	}

	/**
	 * Accepts only a rules root whose children are rule elements, and any other tag throws through
	 * unexpectedTag. Type.valueOf throws if the type attribute names no constant.
	 */
	public static ArrayList<Rule> parse(final InputStream stream)
			throws IOException {
		final ArrayList<Rule> list = new ArrayList<Rule>();

		RecursiveDescentSaxHandler.parse(stream, new ElementHandlerAdapter() {
			@Override
			public IElementHandler startChildElement(String tagName,
					Attributes attributes) {
				if ("rules".equals(tagName))
					return new ElementHandlerAdapter() {
						@Override
						public IElementHandler startChildElement(
								String tagName, Attributes attributes) {
							if ("rule".equals(tagName)) {
								list.add(new Rule(
										attributes.getValue("expression"),
										attributes.getValue("x3dNode"), Type
												.valueOf(attributes
														.getValue("type")),
										attributes.getValue("mask")));
								return NOP;
							} else
								throw unexpectedTag(tagName);
						}
					};
				else
					throw unexpectedTag(tagName);
			}
		});

		return list;
	}

	/**
	 * Four fixed decimals with English symbols, so the decimal separator is a dot whatever the
	 * default locale is. This keeps the X3D values and the Float.parseFloat calls in updateNode
	 * readable.
	 */
	private static final DecimalFormat F = new DecimalFormat("0.0000",
			DecimalFormatSymbols.getInstance(Locale.ENGLISH));

	public void writeX3d(XmlWriter writer, Plot plot) {
		// Names the interpolator node that the ROUTE elements below refer to.
		String ID = "o_" + x3dNode;

		IVector indep = plot.getVector(0);

		// Keys are time divided by the upper end of the independent range, e.g. time 2.5 with
		// range end 10 gives key 0.2500.
		double length = indep.getRange().getTo();

		StringBuilder key = new StringBuilder();
		StringBuilder value = new StringBuilder();

		double[] indepPoints = indep.getPoints();

		double prevTime = 0;
		for (int i = 0; i < indepPoints.length; i++) {
			double time = indepPoints[i];
			// The first and last points are always sampled, and intermediate points only when more
			// than res after the last sample. With points 0, 0.05, 0.12, 0.2, the samples are 0,
			// 0.12 and 0.2.
			if (i == 0 || i == indepPoints.length - 1
					|| time - prevTime > res) {
				// Keys are separated by spaces and values by commas, because one value can hold
				// several space-separated numbers from the mask.
				if (i > 0) {
					key.append(" ");
					value.append(",");
				}

				double v = 0;

				try {
					// A new Parser is built for every sample, so the expression is tokenized again
					// each time.
					v = new Parser(time, expression, plot).parse().getValue();
				} catch (IOException e) {
					throw new IllegalArgumentException(
							"Cannot evaluate expression: " + expression, e);
				}

				prevTime = time;

				key.append(F.format(time / length));
				value.append(mask.replace("*", F.format(v)));
			}
		}

		if (type == Type.orientation) {
			writer.writeStartElement("OrientationInterpolator",
					"DEF", ID, "key", key.toString(), "keyValue",
					value.toString());
			writer.writeEndElement("OrientationInterpolator");

			writer.writeElement("ROUTE", "fromNode", ID, "fromField",
					"value_changed", "toNode", x3dNode, "toField",
					"set_rotation");
		} else if (type == Type.position) {
			writer.writeStartElement("PositionInterpolator",
					"DEF", ID, "key", key.toString(), "keyValue",
					value.toString());
			writer.writeEndElement("PositionInterpolator");

			writer.writeElement("ROUTE", "fromNode", ID, "fromField",
					"value_changed", "toNode", x3dNode, "toField",
					"set_translation");
		}

		// Every rule that wrote an interpolator routes the Timer node's fraction into its ID.
		if (type == Type.orientation || type == Type.position)
			writer.writeElement("ROUTE", "fromNode", "Timer", "fromField",
					"fraction_changed", "toNode", ID, "toField", "set_fraction");
	}

	public String getX3dNode() {
		return x3dNode;
	}

	public String getExpression() {
		return expression;
	}

	public String getMask() {
		return mask;
	}

	public void setX3dNode(String node) {
		this.x3dNode = node;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}
	
	/**
	 * Returns the mask with each "*" replaced by the value of the expression at the given time.
	 */
	public String getValue(Plot plot, double time) {
		double v = 0;

		try {
			v = new Parser(time, expression, plot)
					.parse().getValue();
		} catch (IOException e) {
			throw new IllegalArgumentException(
					"Cannot evaluate expression: " + expression, e);
		}
		return mask.replace("*",
				F.format(v));
	}

	/**
	 * Splits the substituted mask on single spaces into floats, e.g. mask "0 0 1 *" with value 1.5
	 * gives {0, 0, 1, 1.5}. The nodeName argument is used rather than x3dNode. An IOException is
	 * printed and the scene is left unchanged.
	 */
	public void updateNode(String nodeName, IX3DScene scene, Plot plot,
			double time) {
		try {
			if (type == Type.orientation) {
				double v = new Parser(time, expression, plot).parse()
						.getValue();
				String[] strValues = mask.replace("*", F.format(v)).split(
						" ");

				float[] values = new float[strValues.length];

				for (int x = 0; x < values.length; x++)
					values[x] = Float.parseFloat(strValues[x]);

				scene.setRotationValues(nodeName, values);
			} else if (type == Type.position) {
				double v = new Parser(time, expression, plot).parse()
						.getValue();
				String[] strValues = mask.replace("*", F.format(v)).split(
						" ");

				float[] values = new float[strValues.length];

				for (int x = 0; x < values.length; x++)
					values[x] = Float.parseFloat(strValues[x]);

				scene.setTranslationValues(nodeName, values);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
