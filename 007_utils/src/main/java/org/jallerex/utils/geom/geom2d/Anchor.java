/*
 * Names the nine handle positions of a rectangle. Each one gives its fractional position in the
 * rectangle (0, 0.5 or 1 per axis, with top at 0 and bottom at 1) and the matching AWT resize or
 * move cursor. getAnchor hit-tests a point: a corner wins over a single edge, an edge wins over
 * the interior, and the interior maps to center.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.Cursor;

public enum Anchor {
	topLeft {
		public Vector getPad() {
			return Vector.ZERO;
		}
		@Override
		public int getCursor() {
			return Cursor.NW_RESIZE_CURSOR;
		}
	},
	top {
		public Vector getPad() {
			return new Vector(0.5, 0);
		}
		@Override
		public int getCursor() {
			return Cursor.N_RESIZE_CURSOR;
		}
	},
	topRight {
		public Vector getPad() {
			return new Vector(1, 0);
		}
		@Override
		public int getCursor() {
			return Cursor.NE_RESIZE_CURSOR;
		}
	},
	left {
		public Vector getPad() {
			return new Vector(0, 0.5);
		}
		@Override
		public int getCursor() {
			return Cursor.W_RESIZE_CURSOR;
		}
	},
	center {
		public Vector getPad() {
			return new Vector(0.5, 0.5);
		}
		@Override
		public int getCursor() {
			return Cursor.MOVE_CURSOR;
		}
	},
	right {
		public Vector getPad() {
			return new Vector(1, 0.5);
		}
		@Override
		public int getCursor() {
			return Cursor.E_RESIZE_CURSOR;
		}
	},
	bottomLeft {
		public Vector getPad() {
			return new Vector(0, 1);
		}
		@Override
		public int getCursor() {
			return Cursor.SW_RESIZE_CURSOR;
		}
	},
	bottom {
		public Vector getPad() {
			return new Vector(0.5, 1);
		}
		@Override
		public int getCursor() {
			return Cursor.S_RESIZE_CURSOR;
		}
	},
	bottomRight {
		public Vector getPad() {
			return new Vector(1, 1);
		}
		@Override
		public int getCursor() {
			return Cursor.SE_RESIZE_CURSOR;
		}
	},
	;
	
	public abstract Vector getPad();
	public abstract int getCursor();
	
	/**
	 * Returns null for a null rectangle or for a point outside the rectangle inflated by gap.
	 * Closeness is strict, so a point exactly gap away from an edge is not near it. For example,
	 * with left 0, top 0, right 100, bottom 50 and gap 5, the point (2, 48) is near both left and
	 * bottom and gives bottomLeft.
	 */
	public static Anchor getAnchor(Rectangle rectangle, Point point, int gap) {
		if(rectangle == null)
			return null;
		
		if(!rectangle.inflate(gap, gap).contains(point))
			return null;

		boolean nearLeft = Math.abs(point.getX() - rectangle.getLeft())   < gap;
		boolean nearTop = Math.abs(point.getY() - rectangle.getTop())     < gap;
		boolean nearRight = Math.abs(point.getX() - rectangle.getRight()) < gap;
		boolean nearBottom = Math.abs(point.getY() - rectangle.getBottom()) < gap;
		
		// Left is tested before right, so if the rectangle is narrower than twice the gap, a point
		// near both vertical edges gets a left-side anchor.
		if(nearLeft) {
			if(nearTop)
				 return Anchor.topLeft;
			if(nearBottom)
				return Anchor.bottomLeft;
			return Anchor.left;
		}
		
		if(nearRight) {
			if(nearTop)
				return Anchor.topRight;
			if(nearBottom)
				return Anchor.bottomRight;
			return Anchor.right;
		}

		if(nearTop)
			return Anchor.top;

		if(nearBottom)
			return Anchor.bottom;

		// Reached only when the point is not within gap of any edge.
		if(rectangle.contains(point))
			return Anchor.center;
		
		return null;
	}	
}
