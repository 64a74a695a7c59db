/*
 * Acts as a frame inside a Window: it draws a coloured border and an optional title label that
 * drags the enclosing Window. After setResizeable(true), dragging the right or bottom edge resizes
 * it. The panel and its Window are kept the same size, because resize drags set both bounds
 * together and any other resize of the panel is copied to the Window. Subclasses can react through
 * processFrameClick and dragFinished.
 */
package org.jallerex.richDoc;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.MouseInputAdapter;

import org.jallerex.utils.swing.MySwingUtils;

public class LightFrame extends JPanel {

	private enum Edge {
		START, CENTER, END
	}

	protected static final int CORNER = 10;

	private static final int[] CURSORS = new int[] {
	Cursor.NW_RESIZE_CURSOR, Cursor.N_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR,
			Cursor.W_RESIZE_CURSOR, Cursor.DEFAULT_CURSOR, Cursor.E_RESIZE_CURSOR,
			Cursor.SW_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR,
	};

	/**
	 * Gives the cursor for each zone, indexed as the vertical edge times 3 plus the horizontal
	 * edge. Only the right, bottom and bottom-right zones show resize cursors, which matches the
	 * edges mousePressed accepts.
	 */
	private static final int[] RESIZE_ONLY_CURSORS = new int[] {
			Cursor.DEFAULT_CURSOR, Cursor.DEFAULT_CURSOR, Cursor.DEFAULT_CURSOR,
			Cursor.DEFAULT_CURSOR, Cursor.DEFAULT_CURSOR, Cursor.E_RESIZE_CURSOR,
			Cursor.DEFAULT_CURSOR, Cursor.S_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR,
	};

	/**
	 * mouseMoved sets the edge state, and the next press and drag read it. At the press, anchor,
	 * location and dimension record the pointer position, the Window position and the panel size.
	 */
	protected MouseInputAdapter mouseListener = new MouseInputAdapter() {

		private Edge vertEdge, horizEdge;
		private Point anchor;
		private Dimension dimension;
		private Point location;

		@Override
		public void mouseMoved(MouseEvent e) {
			horizEdge = getEdge(e.getX(), getWidth());
			vertEdge = getEdge(e.getY(), getHeight());
			setCursor(Cursor.getPredefinedCursor(RESIZE_ONLY_CURSORS[vertEdge.ordinal() * 3 + horizEdge.ordinal()]));
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// A press within CORNER pixels of the left or top edge starts no drag.
			if (vertEdge == Edge.START || horizEdge == Edge.START) {
				return;
			}
			anchor = toScreen(e);
			location = MySwingUtils.getAncestorOfClass(LightFrame.this, Window.class).getLocation();
			dimension = getSize();
			processFrameClick();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (anchor == null) {
				return;
			}
			Point p = toScreen(e);
			int x = location.x;
			int y = location.y;
			int w = dimension.width;
			int h = dimension.height;
			if (anchor != null && vertEdge != null && horizEdge != null) {
				// Offsets are measured from the press, not from the previous event, and applied to
				// the size saved at the press. Dragging the bottom-right corner of a 200 by 100
				// frame by (30, 20) gives 230 by 120 at the same location.
				double dx = p.x - anchor.x;
				double dy = p.y - anchor.y;
				System.out.println("dx: " + dx + ", dy: " + dy);
				if (horizEdge == Edge.START) {
					w -= dx;
					x += dx;
				} else if (horizEdge == Edge.END) {
					w += dx;
				}
				if (vertEdge == Edge.START) {
					y += dy;
					h -= dy;
				} else if (vertEdge != Edge.CENTER) {
					h += dy;
				}

			}
			updateBounds(x, y, w, h);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			anchor = null;
			vertEdge = null;
			horizEdge = null;
			dragFinished();
		}

		// A coordinate within CORNER (10) pixels of the start is START, beyond the size minus 10
		// it is END, and otherwise it is CENTER. At width 200, x = 195 is END.
		private Edge getEdge(int coor, int size) {
			if (coor < CORNER) {
				return Edge.START;
			}
			if (coor > size - CORNER) {
				return Edge.END;
			}
			return Edge.CENTER;
		}

		@Override
		public void mouseExited(MouseEvent e) {
			setCursor(Cursor.getDefaultCursor());
		}
	};

	/**
	 * The panel's size is set as well, so the size that componentResized copies to the Window
	 * matches these bounds.
	 */
	public void updateBounds(int x, int y, int w, int h) {
		setSize(w, h);
		MySwingUtils.getAncestorOfClass(LightFrame.this, Window.class).setBounds(x, y, w, h);
		validate();
	}

	protected void dragFinished() {
	}

	protected void processFrameClick() {
	}

	public LightFrame(String title) {
		super(new BorderLayout());
		setBorder(new LineBorder(UIManager.getColor("InternalFrame.inactiveTitleBackground"), 2));
		if (title != null) {
			JPanel titlePanel = new JPanel(new BorderLayout());
			titlePanel.add(new Title(title), BorderLayout.CENTER);
			add(titlePanel, BorderLayout.PAGE_START);
		}
		setSize(getPreferredSize());
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				LightFrame.this.componentResized();
			}
		});
		validate();
	}

	/**
	 * Synchronized on the panel, which is the same lock the title handlers take, so moving the
	 * Window and updating the last drag point happen as one step.
	 */
	protected synchronized void moveWindow(int dx, int dy) {
		Window w = MySwingUtils.getAncestorOfClass(this, Window.class);
		w.setLocation(w.getX() + dx, w.getY() + dy);
	}

	public void setResizeable(boolean value) {
		if (value) {
			addMouseListener(mouseListener);
			addMouseMotionListener(mouseListener);
		} else {
			removeMouseListener(mouseListener);
			removeMouseMotionListener(mouseListener);
		}
	}

	/**
	 * Adds the event's component-relative point to the Window's screen position. For title events
	 * the result is off by the label's offset, but the offset cancels because only differences
	 * between points are used.
	 */
	private Point toScreen(MouseEvent e) {
		Window w = MySwingUtils.getAncestorOfClass(this, Window.class);
		Point p = w.getLocationOnScreen();
		p = new Point(p.x + e.getX(), p.y + e.getY());
		return p;
	}

	/**
	 * The Window can be absent before the panel is added to one.
	 */
	protected void componentResized() {
		Window w = MySwingUtils.getAncestorOfClass(this, Window.class);
		if (w != null) {
			w.setSize(getSize());
		}
	}

	/**
	 * A title label that moves the Window by how far the pointer has moved since the previous
	 * press or drag event.
	 */
	private class Title extends JLabel {

		private Point p;

		public Title(String title) {
			super(title);
			setBackground(UIManager.getColor("InternalFrame.inactiveTitleBackground"));
			setForeground(UIManager.getColor("InternalFrame.inactiveTitleForeground"));
			setOpaque(true);
			addMouseMotionListener(new MouseMotionAdapter() {
				@Override
				public void mouseDragged(MouseEvent e) {
					synchronized (LightFrame.this) {
						Point newP = toScreen(e);
						moveWindow(newP.x - p.x, newP.y - p.y);
						p = newP;
					}
				}
			});
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					synchronized (LightFrame.this) {
						p = toScreen(e);
					}
				}
			});
		}
	}
}
