/*
 * Shows a popup list of suggestions under a host component and lets the user move through it and
 * pick an entry from the host's keyboard or with the mouse. The host's key and focus listeners
 * call onKeyPressed and drop, and text changes arrive through update; each of these leads to
 * onUpdate, which asks the subclass's getModel for matching entries and either builds and shows
 * the popup in prepareList or hides it. The list, its scroll pane and the popup menu are shared
 * fields that exist only while a drop is open, and hideDrop clears them. Picking an entry notifies
 * the registered listeners first and then onObjectSelected.
 */
package org.jallerex.utils.gui.hintList;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.ListListModel;
import org.jallerex.utils.swing.SimpleListCellRenderer;

public abstract class HintListComponent {
	/**
	 * Caps the popup height in rows, the rows sampled for width and the page size used before a
	 * list exists.
	 */
	private static final int VISIBLE_ROWS = 20;

	private int minWidth = 10;

	private ArrayList<ObjectSelectedListener> listeners = new ArrayList<ObjectSelectedListener>();

	private boolean autoDrop = false;
	private boolean downArrowDrops = false;
	private boolean totalList = false;
	private JScrollPane container;
	private JList list;
	private JComponent hostComponent;

	/**
	 * Set while a selection is being delivered, so that text the listeners write into the host is
	 * stored but does not open a new drop.
	 */
	private boolean setTextLock = false;
	protected String text = "";

	private boolean sizeByHost;
	private JPopupMenu menu;

	/**
	 * Used as the id of synthetic mouse events, so getToolTipLocation can tell them apart from
	 * real mouse events.
	 */
	protected static final int AUTO_TOOLTIP_ID = 1;

	public HintListComponent() {
	}

	public HintListComponent(JComponent hostComponent) {
		setHostComponent(hostComponent);
	}

	public void setHostComponent(JComponent hostComponent) {
		// Returning early for the same host keeps its key and focus listeners from being
		// registered twice.
		if (this.hostComponent == hostComponent) {
			return;
		}
		this.hostComponent = hostComponent;
		hostComponent.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				onKeyPressed(e);
			}
		});
		hostComponent.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (autoDrop) {
					drop("");
				}
			}
		});
	}

	public void addListener(ObjectSelectedListener listener) {
		listeners.add(listener);
	}

	public void update(String text) {
		this.text = text;
		// Text changes only open or refresh the list while the host has focus, so setting text
		// from code on an unfocused host does not pop anything up.
		if (!setTextLock && hostComponent.hasFocus()) {
			onUpdate(text);
		}
	}

	public void hideDrop() {
		if (container != null) {
			menu.setVisible(false);
			container = null;
			if (list.isShowing()) {
				// Sends a synthetic exit to the shared tooltip manager so the tooltip shown for
				// the selected row is closed together with the popup.
				ToolTipManager.sharedInstance().mouseExited(new MouseEvent(list, AUTO_TOOLTIP_ID, new Date().getTime(), 0, 0, 0, 0, false));
			}
			list = null;
		}
	}

	/** Rozpoznaje, czy rozwijana lista nie wisi. */
	protected void onKeyPressed(KeyEvent e) {
		if (list != null && !list.isShowing()) {
			hideDrop();
		}
		// Since && binds tighter than ||, keys are handled either when no list exists and
		// downArrowDrops is on, or when a list exists and has at least one row.
		if (list == null && downArrowDrops || list != null && list.getModel().getSize() > 0) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_ENTER:
				if (onEnter()) {
					e.consume();
				}
				break;
			case KeyEvent.VK_ESCAPE:
				if (container != null && container.isVisible()) {
					hideDrop();
					e.consume();
				}
				break;
			case KeyEvent.VK_PAGE_UP:
				moveIndex(e, list == null ? -VISIBLE_ROWS : -list.getVisibleRowCount());
				break;
			case KeyEvent.VK_PAGE_DOWN:
				moveIndex(e, list == null ? VISIBLE_ROWS : list.getVisibleRowCount());
				break;
			case KeyEvent.VK_UP:
				moveIndex(e, -1);
				break;
			case KeyEvent.VK_DOWN:
				moveIndex(e, 1);
				break;
			}
		}
	}

	private void moveIndex(KeyEvent e, int delta) {
		if (container == null || !container.isVisible()) {
			onUpdate(text);
		} else {
			int newIndex;
			// With nothing selected, moving down counts from the top and moving up from the end:
			// in a 5-row list, delta -1 gives 5 - 1 = 4, the last row.
			if (list.getSelectedIndex() == -1) {
				newIndex = (delta > 0 ? 0 : list.getModel().getSize()) + delta;
			} else {
				newIndex = list.getSelectedIndex() + delta;
			}
			// Clamping keeps page moves inside the list: with 5 rows and delta 20 from row 2, 22
			// becomes 4.
			newIndex = Math.max(newIndex, 0);
			newIndex = Math.min(newIndex, list.getModel().getSize() - 1);
			list.setSelectedIndex(newIndex);
			list.ensureIndexIsVisible(newIndex);
			list.setVisible(true);
		}
		e.consume();
	}

	private boolean onEnter() {
		// The lock is released on both return paths, so a later update is never left blocked.
		setTextLock = true;
		if (container != null && container.isVisible() && list.getSelectedIndex() != -1) {
			Object element = list.getModel().getElementAt(list.getSelectedIndex());
			for (ObjectSelectedListener listener : listeners) {
				listener.objectSelected(element);
			}
			onObjectSelected(element);
			// A listener may already have closed the drop through hideDrop, which nulls the
			// container.
			if (container != null) {
				menu.setVisible(false);
			}
			setTextLock = false;
			return true;
		}
		setTextLock = false;
		return false;
	}

	protected void onObjectSelected(Object object) {

	}

	protected JList prepareList(ListModel model) {
		if (container == null) {
			list = new JList() {
				@Override
				public boolean getScrollableTracksViewportWidth() {
					return true;
				}

				public JToolTip createToolTip() {
					try {
						// Loads a tooltip class by name through reflection and falls back to the
						// default tooltip on any exception, including when the class is absent.
						JToolTip tool = (JToolTip) Class.forName("org.jallerex.richDoc.tooltip.RichTooltip").newInstance();
						tool.setComponent(this);
						return tool;
					} catch (Exception e) {
						return super.createToolTip();
					}
				}

				@Override
				public Point getToolTipLocation(MouseEvent event) {
					// Only synthetic events are positioned beside the selected row; real mouse
					// hovering keeps the default placement.
					if (event.getID() != AUTO_TOOLTIP_ID) {
						return super.getToolTipLocation(event);
					}
					int selectedIndex = list.getSelectedIndex();
					if (selectedIndex != -1) {
						Rectangle rect = getCellBounds(selectedIndex, selectedIndex);
						// With a host-sized list the cell spans the whole popup, so the tooltip is
						// placed just past the rendered content's preferred width instead of at
						// the cell's right edge.
						if (!sizeByHost) {
							return new Point(rect.x + rect.width, rect.y);
						} else {
							Component rend = getCellRenderer().getListCellRendererComponent(this, getSelectedValue(), selectedIndex, true, true);
							return new Point(rect.x + rend.getPreferredSize().width + 5, rect.y + 5);
						}
					}
					return super.getToolTipLocation(event);
				}

			};
			ListCellRenderer renderer = createRenderer();
			if (renderer != null) {
				list.setCellRenderer(renderer);
			}
			list.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					onEnter();
				}
			});
			list.setFocusable(false);
			// The row height is measured once from a sample cell and fixed, so the viewport height
			// can be computed from the row count without rendering every row.
			Component c = list.getCellRenderer().getListCellRendererComponent(list, "x", 0, false, false);
			Dimension cellSize = c.getPreferredSize();
			list.setFixedCellHeight((int) cellSize.getHeight());
			container = new JScrollPane(list);
			container.setFocusable(false);
			container.getViewport().setView(list);
			list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if (list == null) {
						return;
					}
					int selectedIndex = list.getSelectedIndex();
					if (selectedIndex != -1) {
						Rectangle bounds = list.getCellBounds(selectedIndex, selectedIndex);
						// A fake mouse move over the selected cell makes the tooltip manager show
						// that row's tooltip while the user moves with the keyboard.
						ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(HintListComponent.this.list, AUTO_TOOLTIP_ID, new Date().getTime(), 0, bounds.x + 2, bounds.y + 2, 0, false));
					}
				}
			});
		}
		Point listLocation = getListLocation();
		int componentWidth = minWidth;
		int modelSize = model.getSize();
		if (sizeByHost) {
			componentWidth = hostComponent.getWidth();
		} else {
			// A scrollbar only appears above VISIBLE_ROWS rows. For example, a 60-pixel widest
			// sampled row with a 15-pixel scrollbar gives a width of 60 + 5 + 15 = 80, unless
			// minWidth is larger.
			int scrollbarWidth = modelSize > VISIBLE_ROWS ? new JScrollBar(JScrollBar.VERTICAL).getPreferredSize().width : 0;
			for (int i = 0; i < modelSize && i < VISIBLE_ROWS; i++) {
				int width = list.getCellRenderer().getListCellRendererComponent(list, model.getElementAt(i), i, false, false).getPreferredSize().width;
				componentWidth = Math.max(componentWidth, width + 5 + scrollbarWidth);
			}
		}
		list.setFixedCellWidth(componentWidth);
		list.setVisibleRowCount(Math.min(modelSize, VISIBLE_ROWS));
		// A fresh popup is built on each call, while the list and scroll pane are reused as long
		// as the drop stays open.
		menu = new JPopupMenu();
		// The height is the list's viewport height for at most VISIBLE_ROWS rows, plus 2 pixels.
		container.setSize(componentWidth, ((int) list.getPreferredScrollableViewportSize().getHeight()) + 2);
		container.setPreferredSize(container.getSize());
		menu.add(container);
		menu.setBorderPainted(false);
		menu.setBorder(null);
		menu.setFocusable(false);
		// Showing a popup relative to a host that is not on screen would fail, so the popup is
		// only sized in that case.
		if (hostComponent.isShowing()) {
			menu.show(hostComponent, listLocation.x - 1, listLocation.y);
		}
		return list;
	}

	protected Point getListLocation() {
		// By default the popup opens directly below the host, aligned with its left edge.
		return new Point(0, hostComponent.getHeight());
	}

	protected ListCellRenderer createRenderer() {
		return new SimpleListCellRenderer();
	}

	protected String getTextFromValue(Object value) {
		return value.toString();
	}

	protected abstract ListModel getModel(String text);

	protected void onUpdate(String text) {
		this.text = text;
		ListModel model = getModel(text);
		// An empty result closes any open drop instead of showing an empty popup.
		if (model.getSize() > 0) {
			if (prepareList(model) == null) {
				return;
			}
			list.setModel(model);
			boolean selected = false;
			if (totalList) {
				for (int i = 0; i < model.getSize(); i++) {
					// Compares the typed text with each element through equals, so this only
					// matches elements that are equal to the string itself; otherwise the first
					// row is selected.
					if (text.equals(model.getElementAt(i))) {
						list.setSelectedIndex(i);
						selected = true;
						break;
					}
				}
			}
			if (!selected) {
				list.setSelectedIndex(0);
			}
		} else if (container != null) {
			hideDrop();
		}
	}

	public void drop(final String text) {
		// Queued on the event thread and run after the events already pending; focus is then given
		// back to the host, because the popup and the list are not focusable.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				onUpdate(text);
				hostComponent.requestFocus();
			}
		});
	}

	public boolean isAutoDrop() {
		return autoDrop;
	}

	public void setAutoDrop(boolean value) {
		autoDrop = value;
	}

	/**
	 * Czy klawisze nawigacji rozwijaja liste, gdy nie jest jeszcze widoczna?
	 */
	public void setDownArrowDrops(boolean downArrowDrops) {
		this.downArrowDrops = downArrowDrops;
	}

	public boolean isTotalList() {
		return totalList;
	}

	/**
	 * Ustala, czy na liscie zaznaczac element rowny wpisanemu tekstowi.
	 */
	public void setTotalList(boolean totalList) {
		this.totalList = totalList;
	}

	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}

	/** Okresla czy szerokosc listy ma byc brana z hosta. */
	public void setSizeByHost(boolean sizeByHost) {
		this.sizeByHost = sizeByHost;
	}

	protected <T> ListModel getModel(Collection<T> values, String prefix) {
		return getModel(values, prefix, false, true);
	}

	protected <T> ListModel getModel(Collection<T> values, String prefix, boolean contains) {
		return getModel(values, prefix, contains, true);
	}

	/**
	 * Keeps the order of values and tests each element's toString against prefix, either as a
	 * substring or as a start, with or without case.
	 */
	protected <T> ListModel getModel(Collection<T> values, String prefix, boolean contains, boolean caseSensitive) {
		ArrayList<T> subList = new ArrayList<T>();
		for (T v : values) {
			if (contains) {
				if (caseSensitive) {
					if (v.toString().contains(prefix)) {
						subList.add(v);
					}
				} else {
					if (StringUtils.containsIgnoreCase(v.toString(), prefix)) {
						subList.add(v);
					}
				}
			} else {
				if (caseSensitive) {
					if (v.toString().startsWith(prefix)) {
						subList.add(v);
					}
				} else {
					if (StringUtils.startsWithIgnoreCase(v.toString(), prefix)) {
						subList.add(v);
					}
				}
			}
		}
		return new ListListModel<T>(subList);
	}
}
