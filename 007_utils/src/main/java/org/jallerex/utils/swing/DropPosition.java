/*
 * Classifies where a drag pointer sits on a tree row, as above it, below it or inside it, and
 * keeps that with the row's path. Each Position constant draws its own marker in three strengths
 * of one colour and supplies a lowercase title.
 */
package org.jallerex.utils.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.tree.TreePath;

public class DropPosition {
	private Position position;
	private TreePath path;
	
	public enum Position {
		ABOVE {
			@Override
			void drawBounds(Graphics line, Rectangle bounds) {
				line.setColor(borderColor);
				line.drawLine(bounds.x, bounds.y, bounds.x + bounds.width - 1,
						bounds.y);
				line.setColor(innerBorderColor);
				line.drawLine(bounds.x, bounds.y + 1, bounds.x + bounds.width - 1,
						bounds.y + 1);
				line.setColor(innerColor);
				line.fillRect(bounds.x, bounds.y + 2, bounds.width, 2);
			}

			@Override
			public String getTitle() {
				return "above";
			}
		},
		BELOW {
			@Override
			void drawBounds(Graphics line, Rectangle bounds) {
				line.setColor(borderColor);
				line.drawLine(bounds.x, bounds.y + bounds.height - 1, bounds.x + bounds.width - 1,
						bounds.y + bounds.height - 1);
				line.setColor(innerBorderColor);
				line.drawLine(bounds.x, bounds.y + bounds.height - 2, bounds.x + bounds.width - 1,
						bounds.y + bounds.height - 2);
				line.setColor(innerColor);
				line.fillRect(bounds.x, bounds.y + bounds.height - 4, bounds.width, 2);
			}

			@Override
			public String getTitle() {
				return "below";
			}
		},
		INSIDE {
			@Override
			void drawBounds(Graphics line, Rectangle bounds) {
				line.setColor(borderColor);
				line.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
				line.setColor(innerBorderColor);
				line.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
				line.setColor(innerColor);
				line.fillRect(bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4);
			}

			@Override
			public String getTitle() {
				return "into";
			}
		};
		
		/**
		 * One hue at alpha 255, 96 and 32, from the edge inward.
		 */
		static final Color borderColor = new Color(64, 0, 255);
		static final Color innerBorderColor = new Color(64, 0, 255, 96);
		static final Color innerColor = new Color(64, 0, 255, 32);
		
		abstract void drawBounds(Graphics line, Rectangle bounds);
	
		public abstract String getTitle();
	}
	
	/**
	 * Uses integer quarters of the row height. For a 20-pixel row at y=100, a pointer offset under
	 * 5 gives ABOVE, over 15 gives BELOW, and 5 to 15 gives INSIDE; a pointer above the row has a
	 * negative offset and counts as ABOVE.
	 */
	public DropPosition(Rectangle bounds, Point location, TreePath path) {
		// top quarter: above, bottom quarter: below, otherwise inside
		int y = location.y-bounds.y;
		if (y < bounds.height / 4)
			position = Position.ABOVE;
		else if (y > bounds.height - bounds.height / 4)
			position = Position.BELOW;
		else
			position = Position.INSIDE;
		this.path = path;
	}
	
	/**
	 * Used by setInside to build a copy without recomputing from bounds.
	 */
	private DropPosition(Position position, TreePath path) {
		this.position = position;
		this.path = path;
	}
	
	public Position getPosition() {
		return position;
	}
	
	public TreePath getPath() {
		return path;
	}

	/**
	 * Changes this object in place, unlike setInside, which returns a new one.
	 */
	public void setPosition(Position position) {
		this.position = position;
	}
	
	@Override
	public String toString() {
		// Prints the constant name, such as ABOVE, not getTitle's text.
		return position.toString();
	}

	/**
	 * Returns a new object with the same path; this one is unchanged.
	 */
	public DropPosition setInside() {
		return new DropPosition(Position.INSIDE, this.path);
	}
}
