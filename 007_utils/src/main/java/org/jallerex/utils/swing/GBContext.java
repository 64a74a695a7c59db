/*
 * A builder of GridBagConstraints that places components row by row into a grid with a fixed
 * number of columns. Persistent settings and the cursor cell live in c. Each call to next hands
 * out r, a copy of c plus any one-off tweaks, then moves the cursor on, wrapping to a new row at
 * the column limit and skipping cells that earlier multi-row spans reserved. Lower-case fluent
 * methods change only r and so affect just the next component, while set-prefixed methods write
 * both c and r, so their values last.
 */
package org.jallerex.utils.swing;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.HashSet;

import org.jallerex.utils.geom.geom2d.IntPoint;

public class GBContext { 

	/**
	 * Attribute types that can be applied to a context.
	 * 
	 * **/
	public static enum GBAttributeType {
		/**
		 * Each constant expects a Number value and routes it through the one-off weight methods,
		 * so it affects only the next component.
		 */
		WEIGHTX { @Override public void apply(GBContext context, Object value) {		context.weightx(((Number) value).doubleValue()); }; },
		WEIGHTY { @Override public void apply(GBContext context, Object value) {				context.weighty(((Number) value).doubleValue()); }; },
		WEIGHT  { @Override public void apply(GBContext context, Object value) {		context.weightx(((Number) value).doubleValue());
																			context.weighty(((Number) value).doubleValue()); }; };
		
		public abstract void apply(GBContext context, Object value);
	}
	
	public static class GBAttribute {
		private GBAttributeType type; private Object value;
		// WEIGHTX 1
		public static final GBAttribute WEIGHTX=new GBAttribute(GBAttributeType.WEIGHTX, 1);

		public GBAttribute(GBAttributeType type, Object value) {
			super();
			this.type=type;
			this.value=value;
		}
	}
	/**
	 * Persistent constraints and the current cell position.
	 */
	private GridBagConstraints c;
	/**
	 * Constraints for the next component, reset from c after each "next" call.
	 */
	private GridBagConstraints r;

	private int columns;

	/**
	 * Cells below the first row of a multi-row component, which the cursor must skip.
	 */
	private HashSet<IntPoint> occupiedCells=new HashSet<IntPoint>();

	/**
	 * The cursor starts at cell (0,0), and r starts as a copy of the default constraints.
	 */
	public GBContext(int columns) {
		c=new GridBagConstraints();
		this.columns=columns;
		c.gridx=0;
		c.gridy=0;
		createClone();
	}

	private void createClone() { 
		r=(GridBagConstraints) c.clone();
	}

	public GBContext weightx(double weightx) { 
		r.weightx=weightx;
		return this;
	}
	public GBContext weight(double weightx, double weighty) { 
		r.weightx=weightx;
		r.weighty=weighty;
		return this;
	}

	public GBContext setInsets(Insets insets) {
		r.insets=insets;
		c.insets=insets;
		return this;
	}

	public GBContext setInsets(int gap) {
		return setInsets(new Insets(gap, gap, gap, gap));
	}

	public GBContext gridWidth(int gridWidth) { 
		r.gridwidth=gridWidth;
		return this;
	}

	public GBContext weighty(double weighty) { 
		r.weighty=weighty;
		return this;
	}

	public GBContext fill(int fill) {
		r.fill=fill;
		return this;
	}

	public GBContext hfill() {
		r.fill=GridBagConstraints.HORIZONTAL;
		return this;
	}

	public GBContext fillBoth() {
		r.fill=GridBagConstraints.BOTH;
		return this;
	}

	public GBContext fillNone() {
		r.fill=GridBagConstraints.NONE;
		return this;
	}

	public GBContext fillH() {
		r.fill=GridBagConstraints.HORIZONTAL;
		return this;
	}

	public GBContext alignRight() {
		r.anchor=GridBagConstraints.EAST;
		return this;
	}

	/**
	 * When the component fills horizontally, a left anchor has no visible effect, so horizontal
	 * filling is dropped first (BOTH becomes VERTICAL, HORIZONTAL becomes NONE).
	 */
	public GBContext alignLeft() {
		if (r.fill==GridBagConstraints.BOTH) r.fill=GridBagConstraints.VERTICAL;
		else if (r.fill==GridBagConstraints.HORIZONTAL) r.fill=GridBagConstraints.NONE;
		r.anchor=GridBagConstraints.WEST;
		return this;
	}

	public GBContext hcenter() {
		if (r.fill==GridBagConstraints.BOTH) r.fill=GridBagConstraints.VERTICAL;
		else if (r.fill==GridBagConstraints.HORIZONTAL) r.fill=GridBagConstraints.NONE;
		r.anchor=GridBagConstraints.CENTER;
		return this;
	}

	public GBContext padx(int pad) {
		r.ipadx=pad;
		return this;
	}

	public GBContext pady(int pad) {
		r.ipady=pad;
		return this;
	}

	public GBContext insets(Insets insets) {
		r.insets=insets;
		return this;
	}

	public GBContext insets(int top, int left, int bottom, int right) {
		r.insets=new Insets(top, left, bottom, right);
		return this;
	}

	/**
	 * r was copied from c before the cursor moved, so it still holds the current cell. The cursor
	 * then advances by r's width, and the finally block replaces r with a fresh copy only after
	 * the old one is chosen as the return value. With 3 columns starting at (0,0), next() returns
	 * (0,0) and leaves the cursor at (1,0).
	 */
	public GridBagConstraints next() {
		try{
			c.gridx+=r.gridwidth;
			findNextCell();
			return r;
		} finally { 
			createClone();
		}
	}
	
	private void findNextCell() {
		do {
			// The row wraps when the cursor reaches columns; each occupied cell found pushes the
			// cursor one step right, and the check repeats.
			if (c.gridx==columns) {
				c.gridx=0;
				c.gridy++;
			}
			if (occupiedCells.contains(new IntPoint(c.gridx, c.gridy))) {
				c.gridx++;
				continue;
			} else break;
		} while (true);
	}
	
	/**
	 * Only rows 2 to yspan under the span are reserved, because advancing by xspan already skips
	 * the first row. With 3 columns, next(2,2) at (1,0) reserves (1,1) and (2,1) and moves the
	 * cursor to 3, which wraps to (0,1). The following next() returns (0,1), then skips (1,1) and
	 * (2,1) and lands on (0,2).
	 */
	public GridBagConstraints next(int xspan, int yspan) {
		try{
			r.gridwidth=xspan;
			r.gridheight=yspan;

			// Remember the occupied cells when you provide span for yspan > 1
			if (yspan!=1) for (int j=1; j<yspan; j++) for (int i=0; i<xspan; i++)
				occupiedCells.add(new IntPoint(r.gridx+i, r.gridy+j));
			
			c.gridx+=xspan;
			findNextCell();
			return r;
		} finally {	createClone(); }
	}

	public GBContext setFill(int fill) {
		this.c.fill=r.fill=fill;
		return this;
	}

	public GBContext setFillX() {
		setFill(GridBagConstraints.HORIZONTAL);
		return this;
	}

	public GBContext setFillBoth() {
		this.c.fill=r.fill=GridBagConstraints.BOTH;
		return this;
	}

	public GBContext setPad(int pad) {
		c.ipadx=c.ipady=pad;
		r.ipadx=r.ipady=pad;
		return this;
	}

	public GBContext setWeightX(double weightX) {
		c.weightx=weightX;
		r.weightx=weightX;
		return this;
	}
	
	public GBContext setHfill() {
		c.fill=GridBagConstraints.HORIZONTAL;
		r.fill=GridBagConstraints.HORIZONTAL;
		return this;
	}

	public GBContext setWeightY(double weightY) {
		c.weighty=weightY;
		r.weighty=weightY;
		return this;
	}

	/**
	 * Runs the attribute's type against this context, so a predefined attribute such as
	 * GBAttribute.WEIGHTX affects only the next component.
	 */
	public void apply(GBAttribute o) {
		o.type.apply(this, o.value);
	}
}
