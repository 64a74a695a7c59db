/*
 * Popup that picks a grid size by dragging from a host component. A press, when the enabled
 * condition holds, marks a small area around the point. Once a drag leaves that area, every drag
 * event turns the pointer position into columns and rows, resizes the inner panel and shows the
 * popup under the host, which paints a mark per cell and the formatted size. Release hides the
 * popup and, after a real drag, calls dragFinished, where getGridSize gives the result.
 */
package org.jallerex.utils.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

import org.jallerex.utils.algorithms.Conditional;
import org.jallerex.utils.awt.CombinedMouseAdapter;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.Reference;
import org.jallerex.utils.math.MathUtils;

public class DragArrayChooser extends JPopupMenu {
	private static final int GRID_HEIGHT = 15;
	private static final int GRID_WIDTH = 20;
	/**
	 * Mouse listener that drives this popup.<br>
	 * The component constructors register it on the given component;
	 * with the reference constructor it has to be registered by the caller.
	 */
	private CombinedMouseAdapter listener;
	private boolean variableWidth;

	public DragArrayChooser(final Component component) {
		this(new Reference<Component>(component), Conditional.TRUE);
		// The listener is created by the delegated constructor, so it can only be registered after
		// that call.
		installImpl(component);
	}
	public DragArrayChooser(final Component component, Conditional enabled) {
		this(new Reference<Component>(component), enabled);
		installImpl(component);
	}
	private Dimension gridSize = new Dimension(1, 1);
	private String format = "{0}";
	/**
	 * Height of one label line, reserved below the grid for the size message.
	 */
	private final int labelHeight = new JLabel("label").getPreferredSize().height;
	private boolean variableHeight = true;
	private JPanel panel;

	public DragArrayChooser(final Reference<Component> componentRef, final Conditional enabled) {
		setForeground(UIManager.getColor("TextField.foreground"));
		setBackground(UIManager.getColor("TextField.background"));
		panel = new JPanel(null);
		add(panel);
		listener = new CombinedMouseAdapter() {
			private org.jallerex.utils.geom.geom2d.Rectangle dragRect;
			private boolean dragging;
			private Integer minwidth;
			private Dimension oldSize;
			private Dimension oldGridSize;
			public void mousePressed(MouseEvent e) {
				if (enabled.evaluate())
					dragRect = new Rectangle(e.getPoint()).inflate(5.0, 5.0);
			}
			public void mouseReleased(MouseEvent e) {
				if(dragging) {
					dragFinished();
				}
				dragRect = null;
				dragging = false;
				setVisible(false);
			};
			public void mouseDragged(MouseEvent e) {
				e.consume();
				// Dragging starts once the pointer leaves the press area and then stays on until
				// release; a press while disabled leaves dragRect null, so no drag begins.
				if(dragRect != null && !dragRect.contains(e.getPoint()) || dragging) {
					dragging = true;
					Component host = componentRef.get();
					// Rows count the pointer's distance below the host's bottom edge in 15 px
					// steps, and columns its x in 20 px steps, neither going below 0; a fixed axis
					// stays at 1.
					int gridHeight = variableHeight ? Math.max(0, MathUtils.div(e.getY() - host.getHeight(), GRID_HEIGHT)): 1;
					int gridWidth = variableWidth ? Math.max(0, MathUtils.div(e.getX(), GRID_WIDTH)): 1;
					if (minwidth == null) {
						// The minimum width fits the message for 99 by 99 plus 15 px; it is
						// computed once, so the format at the first drag is what counts.
						minwidth = new JLabel(MessageFormat.format(getFormat(), 99, 99))
								.getPreferredSize().width + 15;
					}
					oldSize = panel.getPreferredSize();
					// E.g. 3 columns and 2 rows give a width of 61 (or minwidth if larger) and a
					// height of 31 plus the label height.
					panel.setSize(variableWidth ? Math.max(minwidth, gridWidth * GRID_WIDTH + 1) : Math.max(host.getWidth(), 50), gridHeight * GRID_HEIGHT + 1 + labelHeight);
					panel.setPreferredSize(panel.getSize());
					gridSize = new Dimension(gridWidth, gridHeight);
					if (isVisible()) {
						if (!panel.getPreferredSize().equals(oldSize)) {
						// size changed: hide, the popup is shown again below with the new size
							setVisible(false);
						} else if (!gridSize.equals(oldGridSize)) {
						// repaint
							oldGridSize = gridSize;
							repaint();
						}
					}
					if (!isVisible()) {
						show(host, 0, host.getHeight());
					}
				}
			}
		};
	}

	protected void dragFinished() {
	}
	public Dimension getGridSize() {
		return gridSize;
	}
	public void paint(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(getForeground());
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		g.drawString(getMessage(), 10, getHeight() - 3);
		g.setColor(UIManager.getColor("TextField.selectionBackground"));
		// Cells are 17 by 12 px on a 20 by 15 px pitch, leaving 3 px gaps; with only variable
		// height, each row is one bar across the popup.
		if(variableWidth && variableHeight) {
			for(int j = 0; j < gridSize.height; ++j)
				for(int i = 0; i < gridSize.width; ++i)
					g.fillRect(2 + i * GRID_WIDTH, j * GRID_HEIGHT + 2, 17, 12);
		}else if(variableHeight) {
			for(int i = 0; i < gridSize.height; ++i)
				g.fillRect(2, i * GRID_HEIGHT + 2, getWidth() - 4, 12);
		} else {
			for(int i = 0; i < gridSize.width; ++i)
				g.fillRect(2 + i * GRID_WIDTH, 2, 17, 12);
		}
	}
	private String getMessage() {
		// Argument 0 is the column count and argument 1 the row count; the default format shows
		// columns only.
		return MessageFormat.format(getFormat(), gridSize.width, gridSize.height);
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getFormat() {
		return format;
	}
	public CombinedMouseAdapter getListener() {
		return listener;
	}
	private void installImpl(Component comp) {
		comp.addMouseListener(listener);
		comp.addMouseMotionListener(listener);
	}
	/**
	 * <b>DEPRECATED</b>: Use constructor.
	 */
	@Deprecated
	public <T extends Component> T install(T comp) {
		comp.addMouseListener(listener);
		comp.addMouseMotionListener(listener);
		return comp;
	}
	public void setVariableWidth(boolean variableWidth) {
		this.variableWidth = variableWidth;
	}
	public void setVariableHeight(boolean variableHeight) {
		this.variableHeight = variableHeight;
	}
	
}
