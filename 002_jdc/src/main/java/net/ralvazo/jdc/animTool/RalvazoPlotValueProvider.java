/*
 * Exposes a Plot's vectors by name to document scripting and reports vector 0's range as the
 * animation range. A name is resolved first against the full bare names of all vectors, then
 * against the part of a bare name before ".", and finally through the superclass. getValue returns
 * value adapters, while getObject returns VectorValueProvider instances that callers can cast to
 * reach the vector.
 */
package net.ralvazo.jdc.animTool;

import org.jallerex.plot.IVector;
import org.jallerex.plot.Plot;
import org.jallerex.plot.PlotBox;
import org.jallerex.richDoc.model.Scriptable;
import org.jallerex.richDoc.model.ScriptableAdapter;
import org.jallerex.richDoc.model.ScriptingException;
import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.lang.StringUtils;

public class RalvazoPlotValueProvider extends RalvazoValueProvider {

	/**
	 * Vector 0 serves as the argument axis for every value lookup and as the animation range.
	 */
	private Plot plot;

	public RalvazoPlotValueProvider(Plot plot) {
		this.plot = plot;
	}

	/**
	 * Writes are ignored.
	 */
	public void putValue(final String name, Object value)
			throws ScriptingException {
	}

	public Object getValue(final String name) throws ScriptingException {
		for (final IVector vector : plot.getVectors())
			if (name.equals(vector.getBareName()))
				return new ScriptableAdapter() {
					public Object getValue(String input) {
						// The input must parse as a double, and the result is looked up for this
						// vector at that argument along vector 0.
						double arg = Double.parseDouble(input);
						return PlotBox
								.getVectorValue(plot.getVector(0), vector, arg);
					}
				};

		// Runs only after no vector matched the full name, so an exact match always wins over a
		// prefix match.
		for (IVector v : plot.getVectors()) {
			String bareName = v.getBareName();
			if (name.equals(StringUtils.getBefore(bareName, ".")))
				return new PlotBox.PrefixScriptable(this, name + ".", plot,
						plot.getVector(0));
		}

		return super.getValue(name);
	}

	public DoubleRange getAnimationRange() {
		return plot.getVector(0).getRange();
	}

	/**
	 * A named adapter rather than an anonymous one, so callers can get the underlying vector
	 * through getVector.
	 */
	public class VectorValueProvider extends ScriptableAdapter {

		private IVector vector;

		public VectorValueProvider(IVector vector) {
			this.vector = vector;
		}

		public Object getValue(String input) {
			double arg = Double.parseDouble(input);
			return PlotBox.getVectorValue(plot.getVector(0), vector, arg);

		}

		public IVector getVector() {
			return vector;
		}

	}

	public Scriptable getObject(String name) {
		for (final IVector vector : plot.getVectors())
			if (name.equals(vector.getBareName()))
				return new VectorValueProvider(vector);

		for (IVector v : plot.getVectors()) {
			String bareName = v.getBareName();
			if (name.equals(StringUtils.getBefore(bareName, ".")))
				return new PlotBox.PrefixScriptable(this, name + ".", plot,
						plot.getVector(0));
		}

		return super.getObject(name);
	}

	public boolean isModelBrowserObject() {
		return false;
	}

	/**
	 * Later lookups use the new plot. Adapters already handed out keep their vector but read
	 * vector 0 through this field.
	 */
	public void setPlot(Plot plot) {
		this.plot = plot;
	}

}
