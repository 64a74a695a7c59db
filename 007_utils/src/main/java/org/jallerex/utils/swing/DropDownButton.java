/*
 * A button that holds several buttons and acts as whichever one is current, chosen by
 * currentIndex. Its own icon draws the current button's icon (the disabled icon when that button
 * is disabled) and a small black triangle to its right. A mouse press records whether it landed
 * right of the current icon. The action listener then either opens a popup list of all buttons or
 * clicks the current button. Picking an entry in the popup makes it current, clicks it, repaints
 * and closes the popup. The tooltip always follows the current button.
 */
package org.jallerex.utils.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.PolyLine;
import org.jallerex.utils.lang.CollectionUtils;

public class DropDownButton extends JButton implements IReconfigurable {
	/**
	 * Kept as passed in, and getButtons wraps it with Arrays.asList, so that list writes through
	 * to this array and cannot change size.
	 */
	private AbstractButton[] buttons;
	private static final int WIDTH = 6;
	private static final int HEIGHT = 3;
	/**
	 * Horizontal room reserved for the arrow: its 6-pixel width plus 2.
	 */
	private static final int ICON_WIDTH = WIDTH + 2;
	private static final int MARGIN = 2;
	private boolean dropDownClicked;
	/**
	 * Index into buttons; setIndex does no range check and does not repaint, and an out-of-range
	 * value makes getCurrentButton throw ArrayIndexOutOfBoundsException.
	 */
	private int currentIndex = 0;
	/**
	 * A positive value lays the popup out as an icon grid with that many columns; -1 gives a
	 * single column whose cells also show each action's name.
	 */
	private int columns = -1;

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public List<AbstractButton> getButtons() {
		return Arrays.asList(buttons);
	}

	/**
	 * Uses -1 columns, the single named column.
	 */
	public DropDownButton(Action ... actions) {
		this(-1,actions);
	}

	/**
	 * Wraps each action in a ToolbarButton before handing the array to the main constructor.
	 */
	public DropDownButton(int columns, Action ... actions) {
		this(columns, CollectionUtils.transformArray(actions, new CollectionUtils.Transformer<Action, AbstractButton>() {
			@Override
			public AbstractButton transform(Action value) {
				return new ToolbarButton(value);
			}
		},ToolbarButton.class));
	}

	public DropDownButton(AbstractButton... buttons) {
		this(-1,buttons);
	}

	public DropDownButton setIndex(int currentIndex) {
		this.currentIndex = currentIndex;
		return this;
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent e) {
		super.processMouseMotionEvent(e);
	}

	public DropDownButton(int columns, AbstractButton... buttons) {
		this.buttons = buttons;
		this.columns = columns;
		setMargin(new Insets(0,0,0,0));
		// The composite icon's size tracks the current button, so it changes when currentIndex
		// does; with a 16-pixel icon the width is 8 + 16 + 2 = 26 and the height 16.
		setIcon(new Icon() {
			@Override
			public int getIconHeight() {
				return getCurrentIcon().getIconHeight();
			}

			@Override
			public int getIconWidth() {
				return ICON_WIDTH + getCurrentIcon().getIconWidth() + MARGIN;
			}

			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				Graphics2D g2 = (Graphics2D) g;

				Insets insets = getInsets();
				// The current icon is drawn at the button's insets; the x and y that Swing passes
				// in are not used.
				getCurrentIcon().paintIcon(c, g, insets.left, insets.top);

				// The triangle is 6 wide and 3 tall, placed after the icon and margin and centred
				// vertically: for a 16-pixel icon and zero insets its left edge is at 1 + 16 + 2 =
				// 19 and its top at (16 - 3) / 2 = 6.
				g2.setColor(Color.BLACK);

				// drop-down arrow to the right of the current icon
				g2.fill(new PolyLine(new Point(0, 0), new Point(WIDTH, 0),
						new Point((double) WIDTH / 2, HEIGHT))
						.move(new Point(insets.left+1 + getCurrentIcon().getIconWidth() + MARGIN, (getIconHeight() - HEIGHT) / 2+insets.top)).toAwt());
			}
		});

		// Splits the button into two hit areas: with a zero left inset and a 16-pixel icon, a
		// press at x > 18 counts as the arrow. The flag is set on press and cleared on release,
		// and onActionFired reads it.
		addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				Insets insets = getInsets();
				dropDownClicked = (e.getX() > insets.left+getCurrentIcon().getIconWidth() + MARGIN);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				dropDownClicked = false;
			}
		});

		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onActionFired();
			}
		});
	}

	/**
	 * Opens the popup when the press was on the arrow, otherwise forwards the click to the current
	 * button.
	 */
	protected void onActionFired() {
		if (dropDownClicked) {
			displayMenu();
		} else {
			getCurrentButton().doClick();
		}
	}

	private void displayMenu() {
		// The list model is the buttons themselves; ListRenderer turns each into an icon cell.
		final JList list = new JList(buttons);
		final JPopupMenu menu = new JPopupMenu();
		menu.setBorderPainted(false);
		menu.setLayout(new BoxLayout(menu, BoxLayout.Y_AXIS));

		// Selection follows the pointer, so the highlighted row is always the one under the mouse,
		// as in a menu.
		list.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				list.setSelectedIndex(list.locationToIndex(new java.awt.Point(e.getX(), e.getY())));
			}
		});
		list.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A click with no row selected does nothing; otherwise the chosen button becomes
				// current, is clicked, the button repaints to show its icon, and the popup closes.
				if (list.getSelectedIndex() != -1) {
					currentIndex = list.getSelectedIndex();
					getCurrentButton().doClick();
					repaint();
					menu.setVisible(false);
				}
			}
		});
		list.setFocusable(false);
		JScrollPane scroller = new JScrollPane(list);
		ListRenderer renderer = new ListRenderer();
		list.setBorder(new EmptyBorder(2, 2, 2, 2));
		list.setBackground(ColorManager.mixColors(UIManager.getColor("window"), UIManager.getColor("menu"), 0.5f));

		if (columns > 0) {
			// Ceiling division gives the row count: 7 buttons in 3 columns give (7 + 2) / 3 = 3
			// rows.
			list.setVisibleRowCount(((list.getModel().getSize() + columns - 1) / columns));
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		}
		// Measured with its own renderer instance before the renderer is installed. The result is
		// then fixed as the scroller's minimum, preferred and maximum size.
		Dimension size = calculateListSize(list, renderer, list.getInsets(), scroller.getInsets());

		scroller.setMinimumSize(size);
		scroller.setPreferredSize(size);
		scroller.setMaximumSize(size);

		list.setCellRenderer(renderer);
		list.setSelectedIndex(currentIndex);

		menu.add(scroller);

		// Opens directly under the button, aligned with its left edge.
		menu.show(this, 0, getHeight());
	}

	/**
	 * In grid mode the first button's icon cell is multiplied by columns and rows, and the loop
	 * stops there. Otherwise each cell is measured with its name, taking the widest width and the
	 * summed height. Then 10 is added to the width and 1 to the height, plus both sets of insets.
	 * Two cells of 60x24 and 80x24 with a 2-pixel list border and zero scroller insets give
	 * 80+4+10 = 94 by 48+4+1 = 53.
	 */
	private Dimension calculateListSize(final JList list, ListRenderer renderer, Insets insets, Insets outerInsets) {
		int width = 0;
		int height = 0;

		for (int i = 0; i < buttons.length; i++) {
			renderer.setIcon(buttons[i].getIcon());
			if (columns > 0) {
				Dimension cellSize = renderer.getPreferredSize();
				width = cellSize.width * columns;
				height = cellSize.height * list.getVisibleRowCount();
				break;
			}
			renderer.setText((String) buttons[i].getAction().getValue(Action.NAME));
			Dimension cellSize = renderer.getPreferredSize();
			width = Math.max(cellSize.width, width);
			height += cellSize.height;
		}
		return new Dimension(width + insets.left + insets.right + outerInsets.left + outerInsets.right + 10,
				height + insets.top + insets.bottom + outerInsets.top + outerInsets.bottom + 1);
	}

	@Override
	public void addNotify() {
		// Registration is needed because the tooltip comes from the getToolTipText override, not
		// from setToolTipText, which would normally register the component.
		ToolTipManager.sharedInstance().registerComponent(this);
		super.addNotify();
	}

	@Override
	public void removeNotify() {
		ToolTipManager.sharedInstance().unregisterComponent(this);
		super.removeNotify();
	}

	@Override
	public String getToolTipText() {
		return getCurrentButton().getToolTipText();
	}

	/**
	 * A single label is reused for every cell; index remembers the last cell rendered so
	 * getToolTipText can describe it.
	 */
	private class ListRenderer extends JLabel implements ListCellRenderer {
		private int index;

		public ListRenderer() {
			setOpaque(true);
			setBorder(new EmptyBorder(4, 2, 4, 2));
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			this.index = index;
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			setIcon(GrUtils.convertIcon(getButtonIcon(buttons[index])));
			// Names are shown only when columns is exactly -1.
			if (columns == -1) {
				setText((String) buttons[index].getAction().getValue(Action.NAME));
			}
			return this;
		}

		@Override
		public String getToolTipText() {
			return (String) buttons[index].getAction().getValue(Action.SHORT_DESCRIPTION);
		}

	}

	private Icon getCurrentIcon() {
		return getButtonIcon(getCurrentButton());
	}

	/**
	 * Matches the button's enabled state, both in the composite icon and in the popup cells.
	 */
	private Icon getButtonIcon(AbstractButton button) {
		return button.isEnabled() ? button.getIcon() : button.getDisabledIcon();
	}

	public AbstractButton getCurrentButton() {
		return buttons[currentIndex];
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Requires an ImageIcon, since any other Icon fails the cast. The copy is made by
	 * BitmapUtils.rgbCopy with the component's background colour and wrapped in a new ImageIcon.
	 */
	public static Icon convertToolbarIcon(JComponent component, Icon icon) {
		BufferedImage buffered = BitmapUtils.toBufferedImage(((ImageIcon) icon).getImage());
		buffered = BitmapUtils.rgbCopy(buffered, component.getBackground());
		return new ImageIcon(BitmapUtils.toImage(buffered));
	}

	@Override
	public void reconfigure() {
		for (AbstractButton b : buttons) {
			MySwingUtils.reconfigure(b);
		}
	}
}
