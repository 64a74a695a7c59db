/*
 * Keeps one floating window, shared through a static instance, that shows the toolbars belonging
 * to a RichView's current element and each of that element's ancestors. displayToolbar creates the
 * instance or points it at another view, and hosts it in a Window owned by the view's window at
 * the saved location. setView moves the change listener and the key listener from the old view to
 * the new one. Each change of active elements runs updateToolbar, which gathers toolbars, caches
 * them by element class, wraps each in a titled panel, hides unused panels and reorders the rest.
 * A once-a-second timer hides the window when the view stops showing or its window goes inactive,
 * and shows it again for the last view.
 */
package org.jallerex.richDoc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.security.AccessControlException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.jallerex.richDoc.drawing.view.DrawingView;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.DropDownButton;
import org.jallerex.utils.swing.GrUtils;
import org.jallerex.utils.swing.MySwingUtils;

/**
 * Floating toolbar window that shows the toolbars of the active elements
 * of a rich view and replaces them on the fly.
 */
public class RichDocEditorToolbar extends LightFrame {

	private static final boolean USE_POPUP_MENU = false;
	/**
	 * The one toolbar currently shown; null while hidden. displayToolbar sets it and hideToolbar
	 * clears it.
	 */
	private static RichDocEditorToolbar instance;
	/**
	 * While false, displayToolbar returns null and setView returns at once; disableToolbar also
	 * hides the current instance.
	 */
	private static boolean toolbarEnabled = true;
	private RichView richView;
	/**
	 * Vertical stack with one titled panel for every toolbar ever created; panels that are not
	 * needed are hidden, never removed.
	 */
	Box innerPanel = new Box(BoxLayout.Y_AXIS);
	/**
	 * Registered on the current view by registerView, so any change of active elements rebuilds
	 * the shown toolbars.
	 */
	IActiveElementsChangeListener changeListener = new IActiveElementsChangeListener() {
		public void activeElementsChanged() {
			if (richView != null) {
				updateToolbar();
			}
		}
	}; 
	/**
	 * Toolbars cached per element class, so elements of the same class share one array of toolbar
	 * instances, refilled by getToolbars for the element at hand.
	 */
	private Hashtable<Class, JToolBar[]> classToToolbars = new Hashtable<Class, JToolBar[]>();
	/**
	 * Toolbar used when several drawing elements are selected; it is created once and afterwards
	 * handed back to getSelectionToolbar for reuse.
	 */
	private JToolBar selectionToolbar;
	
	/**
	 * Static refresh hook; does nothing while no toolbar is displayed.
	 */
	public static void update() {
		if (instance != null) {
			instance.updateToolbar();
		}
	}
	
	public static void repaintToolbar() {
		if (instance != null) {
			instance.repaint();
		}
	}

	/**
	 * Picks the starting element: the caret's word, else the single selected element, else, when
	 * several elements are selected and the first one's parent is a DrawingView, that drawing's
	 * selection toolbar. From the starting element it walks up through every parent and collects
	 * the toolbars of each one that has any, so the innermost element's toolbars come first.
	 * Requires richView to be non-null.
	 */
	private void updateToolbar() {
		HashSet<JToolBar> enabledToolbars = new HashSet<JToolBar>();
		IViewElement element = null;
		Caret caret = richView.getCaret();
		LinkedList<JPanel> desiredOrder = new LinkedList<JPanel>();

		if (caret != null) {
			element = caret.getWord();
		} else if (richView.getSelectedElement() != null) {
			element = richView.getSelectedElement();
		} else if (richView.getSelectedElements().length > 1 && 
				richView.getSelectedElements()[0].getParent() instanceof DrawingView) {
			DrawingView drawing = (DrawingView) richView.getSelectedElements()[0].getParent();
			if (selectionToolbar == null) {
				selectionToolbar = drawing.getSelectionToolbar(richView.createActionContext(true), null);
				createToolbarPanel(selectionToolbar); 
			} else {
				selectionToolbar = drawing.getSelectionToolbar(richView.createActionContext(true), selectionToolbar);
			}
			addToolbars(desiredOrder, enabledToolbars, selectionToolbar);
		}
		
		if (element != null) {
			for (; element != null; element = element.getParent()) {
				if (element.hasToolbar()) {
					JToolBar[] toolbars = classToToolbars.get(element.getClass());
					if (toolbars == null) {
						// First element of this class: getToolbars receives a new ten-slot array,
						// and each returned bar gets its own titled panel in innerPanel.
						toolbars = element.getToolbars(richView.createActionContext(true), new JToolBar[10]);
						for (JToolBar bar : toolbars) {
							createToolbarPanel(bar);
							classToToolbars.put(element.getClass(), toolbars);
						}
					} else {
						// Cached class: the element refreshes the existing bars in place, and the
						// same array is then collected.
						element.getToolbars(richView.createActionContext(true), toolbars);
					}
					addToolbars(desiredOrder, enabledToolbars, toolbars);
				} 
			}
		}
		// Every cached panel is checked again, so toolbars of elements that are no longer on the
		// path get hidden.
		for (JToolBar[] toolbars : classToToolbars.values()) {
			for (JToolBar toolbar : toolbars) {
				updateVisibility(enabledToolbars, toolbar);
			}
		}
		if (selectionToolbar != null) {
			updateVisibility(enabledToolbars, selectionToolbar); 
		}
		// Moves each wanted panel to its collected position, reinserting only where the recorded
		// index differs. Example: desiredOrder is [B, A] with A at 0 and B at 1; B is reinserted
		// at 0, which shifts A to 1, so A already matches and stays put.
		int index = 0;
		for (JPanel panel : desiredOrder) {
			if (panelToIndex.get(panel) != index) {
				addToInnerPanel(panel, index);
			}
			index++;
		}
		
		// Resize the window to fit the currently visible toolbars.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Runs later on the event queue, so the size is taken after the visibility and
				// order changes above have been applied.
				setSize(getPreferredSize());
				validate();
				repaint();
			}
		});
	}

	/**
	 * Marks the given toolbars as enabled and appends their panels to desiredOrder in the order
	 * given.
	 */
	private void addToolbars(LinkedList<JPanel> desiredOrder,
			HashSet<JToolBar> enabledToolbars, JToolBar... toolbars) {
		enabledToolbars.addAll(Arrays.asList(toolbars));
		for (JToolBar toolbar : toolbars) {
			// A nested element of the same class shares the cached panels; each is placed once.
			if (!desiredOrder.contains(toolbarToPanel.get(toolbar))) {
				desiredOrder.add(toolbarToPanel.get(toolbar));
			}
		}
	}
	
	/**
	 * Position of each panel in innerPanel, kept up to date by addToInnerPanel; updateToolbar uses
	 * it to skip moves.
	 */
	private Hashtable<JPanel, Integer> panelToIndex = new Hashtable<JPanel, Integer>();
	
	/**
	 * A panel shows only when its toolbar was collected in this pass and the toolbar itself is
	 * visible, so a toolbar set invisible keeps its panel hidden even when collected.
	 */
	private void updateVisibility(HashSet<JToolBar> enabledToolbars,
			JToolBar toolbar) {
		boolean visible = toolbar.isVisible() && enabledToolbars.contains(toolbar);  
		JPanel panel = toolbarToPanel.get(toolbar);
		panel.setVisible(visible);
	}
	
	/**
	 * Titled panel wrapping each toolbar; createToolbarPanel adds the entry, and addToolbars and
	 * updateVisibility rely on it being there.
	 */
	private Hashtable<JToolBar, JPanel> toolbarToPanel = new Hashtable<JToolBar, JPanel>();
	
	/**
	 * Wraps the bar in a panel with a title above it taken from the bar's name, and appends the
	 * panel to innerPanel. Floating is switched off so the bar cannot be dragged out. The title
	 * font is five sixths of the label's size, so 12 becomes 10 through integer division.
	 */
	private void createToolbarPanel(JToolBar bar) {
		JPanel panel = new JPanel(new BorderLayout());
		bar.setFloatable(false);
		panel.add(bar, BorderLayout.CENTER);
		JLabel label = new ToolbarTitle(" " + bar.getName());
		panel.add(label, BorderLayout.PAGE_START);
		Font font = label.getFont();
		label.setFont(new Font(font.getFontName(), font.getStyle(), font.getSize() * 5 / 6));
		toolbarToPanel.put(bar, panel);
		addToInnerPanel(panel);
	}


	private void addToInnerPanel(JPanel panel) {
		addToInnerPanel(panel, innerPanel.getComponentCount());
	}
	
	private void addToInnerPanel(JPanel panel, int index) {
		innerPanel.add(panel, index);
		// Inserting shifts the later panels, so every recorded index is renewed.
		for (int i = 0; i < innerPanel.getComponentCount(); i++) {
			panelToIndex.put((JPanel) innerPanel.getComponent(i), i);
		}
	}
	
	/**
	 * Title label painted over a gradient that starts at the top as a blend of the shadow color
	 * and the background, and fades to the background at the bottom.
	 */
	private static class ToolbarTitle extends JLabel {
		
		private static final Color COLOR = UIManager.getColor("controlShadow");
		
		public ToolbarTitle(String title) {
			super(title);
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			Color background = getBackground();
			// Each channel is the average of the two colors; red 128 and 238 give 183.
			Color mixed = new Color((COLOR.getRed() + background.getRed()) / 2, 
								(COLOR.getGreen() + background.getGreen()) / 2, 
								(COLOR.getBlue() + background.getBlue()) / 2);
			Graphics2D g2d = (Graphics2D) g;
			Paint oldPaint = g2d.getPaint();
			g2d.setPaint(new GradientPaint(0, 0, mixed, 1, getHeight(), background));
			g2d.fillRect(0, 0, getWidth(), getHeight());
			// Restores the previous paint before the label draws its text over the gradient.
			g2d.setPaint(oldPaint);
			super.paintComponent(g);
		}
		
	}
	
	
	/**
	 * Builds the window content and attaches to the view; when the toolbar is disabled, setView
	 * leaves it unattached.
	 */
	public RichDocEditorToolbar(RichView view) {
		super("Toolbar");
		add(innerPanel);
		setView(view);
	}
	
	/**
	 * Shows the toolbars of the nearest element, starting from the active one, that has toolbars,
	 * as a popup menu at that active element's top-left corner, moved down by the caret height
	 * when a caret exists. A drop-down button becomes a submenu of its buttons and a plain JButton
	 * becomes an item. Other components are left out. Returns false when there is no active
	 * element or no element with toolbars, so the key event is not consumed.
	 */
	protected boolean displayMenu() {
		IViewElement view = richView.getActiveElement();
		if (view == null) {
			return false;
		}
		Point point = ViewElement.getAbsoluteBounds(view).getTopLeft().toAwtRound();
		if (richView.getCaret() != null) {
			point = new Point(point.x, point.y + MathUtils.round(richView.getCaretRect().getHeight()));
		}
		for (; view != null; view = view.getParent()) {
			if (view.hasToolbar()) {
				JToolBar[] toolbars = 
					view.getToolbars(richView.createActionContext(), classToToolbars.get(view.getClass()));
				JPopupMenu menu = new JPopupMenu(); 
				for (JToolBar toolbar : toolbars) {
					for (int i = 0; i < toolbar.getComponentCount(); i++) {
						Component component = toolbar.getComponent(i);
						if (component instanceof DropDownButton) {
							DropDownButton dropDown = (DropDownButton) component;
							Action action = dropDown.getCurrentButton().getAction();
							JMenu subMenu = new JMenu((String) action.getValue(Action.NAME));
							subMenu.setIcon(GrUtils.convertIcon((Icon) action.getValue(Action.SMALL_ICON)));
							menu.add(subMenu);
							for (AbstractButton button : dropDown.getButtons()) {
								subMenu.add(createMenuItem(button));
							}
							subMenu.addActionListener(action);
						} else if (component instanceof JButton) {
							menu.add(createMenuItem(component));
						}
					}
				}
				menu.show(richView, point.x, point.y);
				// Only the first element with toolbars is shown; the walk ends here.
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds an item from the button's Action name and converted small icon, and choosing it fires
	 * that Action. The component must be an AbstractButton.
	 */
	private JMenuItem createMenuItem(Component c) {
		Action a = ((AbstractButton)c).getAction();
		JMenuItem item = new JMenuItem((String)a.getValue(Action.NAME),
				GrUtils.convertIcon((Icon) a.getValue(Action.SMALL_ICON)));
		item.addActionListener(a);
		return item;
	}

	/**
	 * F11 with no modifiers opens the popup menu, and the key is consumed only when a menu
	 * actually appeared.
	 */
	KeyAdapter keyAdapter = new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_F11 && e.getModifiers() == 0) {
				if (displayMenu()) {
					e.consume();
				}
			}
		}
	};

	/**
	 * Moved between windows by setView and hideToolbar.
	 */
	private WindowListener windowListener = new WindowAdapter() {

		public void windowActivated(WindowEvent e) {
		}

		public void windowDeactivated(WindowEvent e) {
		}

		public void windowIconified(WindowEvent e) {
		}

	};
	
	/**
	 * Detaches the listeners from the old view, attaches them to the new one, and disables the
	 * frame when view is null. The window listener is moved only when the two views sit in
	 * different windows.
	 */
	public void setView(RichView view) {
		if (!toolbarEnabled) {
			return;
		}
		Window oldWindow = unregisterView();
		richView = view;
		Window newWindow = registerView();
		setEnabled(view != null);
		if (oldWindow != newWindow) {
			if (oldWindow != null) {
				oldWindow.removeWindowListener(windowListener);
			}
			if (newWindow != null) {
				newWindow.addWindowListener(windowListener);
			}
		}
	}
	
	/**
	 * Adds the change and key listeners to richView and returns its ancestor Window, or null when
	 * there is no view.
	 */
	private Window registerView() {
		Window newWindow = null;
		if (richView != null) {
			richView.addActiveElementsChangeListener(changeListener);
			richView.addKeyListener(keyAdapter);
			newWindow = MySwingUtils.getAncestorOfClass(richView, Window.class);
		}
		return newWindow;
	}
	/**
	 * Reverses registerView, clears richView and returns the window the view was in, so callers
	 * can drop the window listener.
	 */
	private Window unregisterView() {
		Window oldWindow = null;
		if (richView != null) {
			richView.removeActiveElementsChangeListener(changeListener);
			richView.removeKeyListener(keyAdapter);
			oldWindow = MySwingUtils.getAncestorOfClass(richView, Window.class);
			richView = null;
		}
		return oldWindow;
	}
	
	public RichView getView() {
		return richView;
	}

	/**
	 * Hides the toolbar first, then blocks later displayToolbar and setView calls until
	 * enableToolbar runs.
	 */
	public static synchronized void disableToolbar() {
		hideToolbar();
		toolbarEnabled = false;
	}

	public static synchronized void enableToolbar() {
		toolbarEnabled = true;
	}

	/**
	 * Detaches from the view, disposes the hosting window later on the event thread and clears
	 * instance. The next displayToolbar therefore builds a fresh toolbar with empty caches.
	 */
	public static synchronized void hideToolbar() {
		if (instance != null) {
			Window oldWindow = instance.unregisterView();
			if (oldWindow != null) {
				oldWindow.removeWindowListener(instance.windowListener);
			}
			final Window window = MySwingUtils.getAncestorOfClass(instance, Window.class);
			if (window != null) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						window.dispose();
					}
				});
			}
			instance = null;
		}
	}
	
	/**
	 * Checks every 1000 ms. It hides the toolbar when its view is not showing or the view's window
	 * is inactive. When no toolbar is shown, it brings one back for lastView once that view is
	 * showing, has a toolbar and its window is active.
	 */
	private static Timer richViewVisibilityWatcher = new Timer(1000, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (instance != null && instance.richView != null && 
					(!instance.richView.isShowing() || 
					!MySwingUtils.getAncestorOfClass(instance.richView, Window.class).isActive())) {
				hideToolbar();
			} else if (instance == null && lastView != null && lastView.isShowing() && lastView.hasToolbar() && 
					MySwingUtils.getAncestorOfClass(lastView, Window.class).isActive()) {
				displayToolbar(lastView);
			}
		}
	});
	
	/**
	 * View most recently passed to displayToolbar; kept after hiding so the watcher and
	 * getRichView can still use it.
	 */
	private static RichView lastView;
	 
	static {
		// Starts the watcher when the class loads.
		richViewVisibilityWatcher.start();
	}

	/**
	 * Saves the hosting window's new position as text "x,y", so displayToolbar reopens the toolbar
	 * there.
	 */
	@Override
	protected synchronized void moveWindow(int x, int y) {
		super.moveWindow(x, y);
		Window w = MySwingUtils.getAncestorOfClass(this, Window.class);
		OptionsCache.put(RichDocEditorToolbar.class, "location", w.getX() + "," + w.getY());
	}
	
	/**
	 * Creates the instance, returns it unchanged when it already shows this view, or retargets it
	 * to the view. A new hosting Window owned by the view's window is built only when the toolbar
	 * is not showing and the view is. It opens at the saved location, or at 50,50 when none was
	 * saved.
	 */
	public static synchronized RichDocEditorToolbar displayToolbar(RichView view) {
		if (!toolbarEnabled) {
			return null;
		}
		lastView = view;
		if (instance == null) {
			instance = new RichDocEditorToolbar(view);
		} else if (view == instance.richView) {
			return instance;
		} else {
			instance.setView(view);
		}
		if (!instance.isShowing() && instance.richView.isShowing()) {
			instance.setSize(instance.getPreferredSize());
			Window window = new Window(MySwingUtils.getAncestorOfClass(view, Window.class));
			try {
				window.setAlwaysOnTop(false);
			} catch (AccessControlException e) {
				// Ignored where changing the window mode is not permitted.
			}
			window.add(instance);
			Point location = OptionsCache.parsePoint(OptionsCache.get(RichDocEditorToolbar.class, "location"));
			if (location == null) {
				location = new Point(50, 50);
			} 
			window.setLocation(location);
			window.pack();
			window.setVisible(true);
		}
		// Refreshes the toolbars for the view's current elements, also when the hosting window
		// already existed.
		instance.updateToolbar();
		return instance;
	}

	/**
	 * Current view, or the last displayed one while the toolbar is hidden.
	 */
	public static RichView getRichView() {
		return instance != null ? instance.richView : lastView;
	}


}
