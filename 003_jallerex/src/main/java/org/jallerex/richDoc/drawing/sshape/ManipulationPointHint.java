package org.jallerex.richDoc.drawing.sshape;

import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.DoubleRange;

/**
 * A handle that sets the number parameter of a smart shape from the place it is dragged to.
 */
public abstract class ManipulationPointHint {
	protected SmartShape shape;
	private String name;
	private DoubleRange range;

	public ManipulationPointHint(SmartShape shape, String name) {
		this.shape = shape;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Limits the values that dragging can give.
	 */
	public ManipulationPointHint setRange(DoubleRange range) {
		this.range = range;
		return this;
	}

	/**
	 * Where the handle stands for the parameter's current value.
	 */
	public abstract Point getLocation();

	/**
	 * The value whose handle lies nearest to the location, kept within the range.
	 */
	public double getValue(Point location) {
		double value = computeValue(location);
		return range != null ? range.fix(value) : value;
	}

	protected abstract double computeValue(Point location);
}
