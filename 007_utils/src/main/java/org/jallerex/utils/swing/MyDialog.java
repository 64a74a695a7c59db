/*
 * A JDialog that records a result code (OK or CANCEL) through endDialog, then disposes itself, and
 * saves its own size plus the sizes of chosen components through OptionsCache. The static launch
 * helpers drive one path through the class. createDialog picks an owner, a content panel and a
 * button row are added, and pack restores the saved sizes. launchModal then blocks in setVisible
 * until the dialog is disposed, and getReturnCode reports the stored code. dispose saves the sizes
 * and releases editors only once per showing, and the static factories and filler helpers build
 * button rows and spacing for these dialogs.
 */
package org.jallerex.utils.swing;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicOptionPaneUI;

import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.BooleanGauge;
import org.jallerex.utils.lang.OptionsCache;

public class MyDialog extends JDialog {
	/**
	 * Starts as CANCEL, so a dialog closed from the title bar, which only calls dispose, reports
	 * cancel unless endDialog(OK) ran first.
	 */
	private int returnCode = CANCEL;

	public static final int OK = 0;
	public static final int CANCEL = 1;

	Window owner; // used for centering the dialog relative to its owner
	/**
	 * Key under which OptionsCache stores this window's size; when null, the keyless OptionsCache
	 * overloads are used instead.
	 */
	private String sizeKey;
	private static final int BORDER = 1;
	/**
	 * Set the first time getReturnCode runs and never cleared, so the post-actions run at most
	 * once per instance.
	 */
	private boolean postActionsDone;
	/**
	 * Components whose sizes are restored in pack and saved in dispose, stored under layoutClass;
	 * null means none are tracked.
	 */
	private LayoutInfo[] infos;
	private Class layoutClass;

	public MyDialog(Frame owner) {
		this(owner, null);
	}

	/**
	 * Every constructor sets sizeKey before calling _init, because _init already restores the
	 * saved size using that key.
	 */
	public MyDialog(Frame owner, String sizeKey) {
		super(owner);
		this.owner = owner;
		this.sizeKey = sizeKey;

		_init();

	}

	public MyDialog(Dialog owner) {
		this(owner, null);
	}

	public MyDialog(Dialog owner, String sizeKey) {
		super(owner);
		this.owner = owner;
		this.sizeKey = sizeKey;

		_init();
	}
	public MyDialog() {
		this((String)null);
	}
	/**
	 * No owner is set here, so owner stays null and center() places the dialog in the middle of
	 * the screen.
	 */
	public MyDialog(String sizeKey) {
		super();
		this.sizeKey = sizeKey;

		_init();

	}
	private boolean center = true; // whether to center the dialog when it is shown
	/**
	 * Guards dispose against running twice; setVisible(true) clears it so that a dialog shown
	 * again is saved and released again.
	 */
	private boolean disposed;

	private void _init() {
		((JPanel)getContentPane()).setBorder(BorderFactory.createEmptyBorder(BORDER, BORDER, BORDER, BORDER));
		// This listener only sees key events delivered to the dialog window itself; the root-pane
		// binding from installKeyboardActions handles Escape while a child component has focus.
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					endDialog(CANCEL);
				}
			}

		});
		// Restoring here, before any pack, lets the saved size apply even to dialogs that are
		// never packed.
		restoreSize();
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// Resizes during construction and packing happen before the dialog is showing, so
				// only sizes the user sees are persisted.
				if (MyDialog.this.isShowing()) {
					saveSize();
				}
			}
		});
		// Closing from the title bar disposes the dialog without touching returnCode.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});

	}

	private void saveSize() {
		if (sizeKey != null) {
			OptionsCache.saveSize(this, sizeKey);
		} else {
			OptionsCache.saveSize(this);
		}
	}

	private void restoreSize() {
		if (sizeKey != null) {
			OptionsCache.restoreSize(this, sizeKey, null);
		} else {
			OptionsCache.restoreSize(this);
		}
	}
	/**
	 * Component sizes are restored first so that super.pack lays out around them. The saved window
	 * size then replaces the packed size, and a dialog with no stored size presumably keeps its
	 * packed size.
	 */
	public void pack() {
		if (infos != null) {
			for (LayoutInfo info : infos) {
				OptionsCache.restoreSize(info.comp, layoutClass, info.key, info.dimension);
			}
		}
		super.pack();
		restoreSize();
	}

	/**
	 * The array is kept as passed, and clazz scopes the stored keys; the one-argument overload
	 * uses the runtime class of this dialog.
	 */
	public void setLayoutInfo(Class clazz, LayoutInfo... infos) {
		this.infos = infos;
		this.layoutClass = clazz;
	}

	public void setLayoutInfo(LayoutInfo... infos) {
		this.infos = infos;
		this.layoutClass = getClass();
	}

	/**
	 * Pairs a component with its storage key and a fallback size, which is handed to
	 * OptionsCache.restoreSize along with them.
	 */
	public static class LayoutInfo {
		private Component comp;
		private String key;
		private Dimension dimension;

		public LayoutInfo(Component comp, String key, Dimension dimension) {
			this.comp = comp;
			this.key = key;
			this.dimension = dimension;
		}

		public LayoutInfo(Component comp, String key, int w, int h) {
			this(comp, key, new Dimension(w, h));
		}

		/**
		 * Uses 100 by 100 as the fallback size.
		 */
		public LayoutInfo(Component comp, String key) {
			this(comp, key, new Dimension(100, 100));
		}

		public Component getComp() {
			return comp;
		}

		public String getKey() {
			return key;
		}

		public Dimension getDimension() {
			return dimension;
		}
	}

	public void center() {
		setLocationRelativeTo(owner);
	}

	/**
	 * Centering happens before super.setVisible, so the dialog appears already in place. For a
	 * modal dialog, super.setVisible(true) blocks until the dialog is hidden or disposed.
	 */
	public void setVisible(boolean b) {
		if (b) {
			disposed = false;
		}
		if (b && shouldCenter()) {
			center();
		}
		super.setVisible(b);
	}

	private boolean shouldCenter() {
		return center;
	}

	public MyDialog setCenter(boolean center) {
		this.center = center;
		return this;
	}

	/**
	 * Each filler takes minimum, preferred and maximum sizes: at least 2 px tall, 10 px preferred,
	 * and able to grow without limit.
	 */
	public static Component createVerticalGlue() {
		return new Box.Filler(new Dimension(0, 2), new Dimension(0, 10), new Dimension(0, Short.MAX_VALUE));
	}

	/**
	 * Its preferred height is already the maximum, so in a BoxLayout it claims more of the spare
	 * space than createVerticalGlue.
	 */
	public static Component createLargerVerticalGlue() {
		return new Box.Filler(new Dimension(0, 2), new Dimension(0, Short.MAX_VALUE), new Dimension(0, Short.MAX_VALUE));
	}

	/**
	 * Zero minimum and preferred height, so it only takes up space that is left over.
	 */
	public static Component createVerticalPad() {
		return new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(0, Short.MAX_VALUE));
	}
	public static Component createHorizontalGlue() {
		return new Box.Filler(new Dimension(2, 0), new Dimension(10, 0), new Dimension(Short.MAX_VALUE, 0));
	}
	/**
	 * Minimum, preferred and maximum are all equal, so this strut and the vertical one never
	 * stretch or shrink.
	 */
	public static Component createHorizontalStrut(int width) {
		return new Box.Filler(new Dimension(width, 0), new Dimension(width, 0), new Dimension(width, 0));
	}
	public static Component createVerticalStrut(int height) {
		return new Box.Filler(new Dimension(0, height), new Dimension(0, height), new Dimension(0, height));
	}
	/**
	 * Builds an outer vertical box with 10 px struts above and below a horizontal row of buttons.
	 * Null buttons are skipped before the gauge is consulted, so they add no spacing. A 20 px
	 * strut goes in front of a button whenever first.reset() returns false.
	 */
	public static JPanel createButtonPanel(AbstractButton... buttons) {
		final JPanel outerPanel = new JPanel();
		JPanel innerPanel = new JPanel();
		outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
		outerPanel.add(Box.createVerticalStrut(10));
		outerPanel.add(innerPanel);
		innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.X_AXIS));
		BooleanGauge first = new BooleanGauge(true);
		for (AbstractButton b : buttons) {
			if (b == null) {
				continue;
			}
			if (!first.reset()) {
				innerPanel.add(Box.createHorizontalStrut(20));
			}
			innerPanel.add(b);

		}
		outerPanel.add(Box.createVerticalStrut(10));
		return outerPanel;
	}

	/**
	 * Precondition: panel must come from createButtonPanel, where child 0 is the top strut and
	 * child 1 is the button row. The component goes at the start of that row, followed by a 20 px
	 * strut.
	 */
	public static void insert(JPanel panel, final JComponent component) {
		JPanel innerPanel = (JPanel)panel.getComponent(1); // inner panel as built by createButtonPanel
		innerPanel.add(component, 0);
		innerPanel.add(Box.createHorizontalStrut(20), 1);
	}

	/**
	 * The code is stored before dispose, so a modal launchModal that returns from setVisible reads
	 * the new value.
	 */
	public void endDialog(int returnCode) {
		this.returnCode = returnCode;
		dispose();

	}
	public JPanel createOkCancelPanel() {
		return createButtonPanel(createOkCancelButtons());
	}
	public JButton[] createOkCancelButtons() {
		return createOkCancelButtons("OK", "Cancel");
	}
	/**
	 * The OK button becomes the root pane's default button, so Enter triggers OK. The cancel
	 * action is shared by the Cancel button and the Escape binding.
	 */
	public JButton[] createOkCancelButtons(String ok, String cancel) {
		JButton okButton = new JButton(new AbstractAction(ok) {
			public void actionPerformed(ActionEvent e) {
				MyDialog.this.endDialog(OK);
			}
		});
		getRootPane().setDefaultButton(okButton);
		AbstractAction cancelAction = installKeyboardActions(cancel);
		JButton cancelButton = new JButton(cancelAction);
		return new JButton[]{okButton, cancelButton};
	}
	protected AbstractAction installKeyboardActions() {
		return installKeyboardActions("Cancel");
	}
	/**
	 * Binds Escape in the root pane's WHEN_IN_FOCUSED_WINDOW map under the action key "cancel", so
	 * it works whichever child has focus. The action is returned so that a caller can also put it
	 * on a button.
	 */
	protected AbstractAction installKeyboardActions(String cancel) {
		AbstractAction cancelAction = new AbstractAction(cancel) {
			public void actionPerformed(ActionEvent e) {
				MyDialog.this.endDialog(CANCEL);
			}
		};
		JRootPane panel = getRootPane();
		// The false argument makes the binding fire when the key is pressed, not when it is
		// released.
		KeyStroke cancelKeyStroke = (KeyStroke) AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		InputMap inputMap = panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = panel.getActionMap();
		if (inputMap != null && actionMap != null) {
			inputMap.put(cancelKeyStroke, "cancel");
			actionMap.put("cancel", cancelAction);
		}
    return cancelAction;
	}

    /**
     * Replaces the content pane's UI input and action maps with the current look and feel's
     * option-pane window bindings and action map.
     */
    protected void installKeyboardActions2() {
        InputMap map = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        SwingUtilities.replaceUIInputMap((JComponent)getContentPane(), JComponent.
                                         WHEN_IN_FOCUSED_WINDOW, map);
        SwingUtilities.replaceUIActionMap( (JComponent)getContentPane(),
                                            (ActionMap)UIManager.get("OptionPane.actionMap"));
    }
    /**
     * Builds an input map from UIManager's "OptionPane.windowBindings"; it returns null for any
     * other condition or when the look and feel supplies no bindings.
     */
    InputMap getInputMap(int condition) {
        if (condition == JComponent.WHEN_IN_FOCUSED_WINDOW) {
            Object[] bindings = (Object[])UIManager.get("OptionPane.windowBindings");
            if (bindings != null) {
                return LookAndFeel.makeComponentInputMap((JComponent)getContentPane(),
                    bindings);
            }
        }
        return null;
    }
	
	
	/**
	 * Escape is bound to a cancel action, but the OK button is not made the default button, so
	 * Enter does not trigger OK here.
	 */
	public  Component createOkPanel() {
		JButton okButton = new JButton(new AbstractAction("OK") {
			public void actionPerformed(ActionEvent e) {
				MyDialog.this.endDialog(OK);
			}
		});
		installKeyboardActions(null);
		return createButtonPanel(okButton);
	}
	/**
	 * Ends with OK, with no Escape binding and no default button.
	 */
	public  Component createCloseButtonPanel() {
		JButton okButton = new JButton(new AbstractAction("Close") {
			public void actionPerformed(ActionEvent e) {
				MyDialog.this.endDialog(OK);
			}
		});
		return createButtonPanel(okButton);
	}

	/**
	 * Before reporting, it releases the table editors inside this dialog, once per instance, which
	 * is meant to happen after the modal show has returned.
	 */
	public int getReturnCode() {
		doPostActions();
		return returnCode;
	}

	private void doPostActions() {
		if (!postActionsDone) {
			postActionsDone = true;
			doPostActionsImpl();
		}
	}

	private void doPostActionsImpl() {
		TableUtils.releaseEditors(this);
	}

	/**
	 * Runs once per showing. It saves the tracked component sizes, releases tree and table
	 * editors, notifies MySwingUtils, and only then disposes the window.
	 */
	public void dispose() {
		if (disposed) {
			return;
		}
		disposed = true;
		if (infos != null) {
			for (LayoutInfo info : infos) {
				OptionsCache.saveSize(info.comp, layoutClass, info.key);
			}
		}
		TreeUtils.releaseEditors(this);
		TableUtils.releaseEditors(this);
		MySwingUtils.notifyDispose(this);
		super.dispose();
	}
	/**
	 * Closing the window disposes it, and the windowClosed event that follows ends the JVM with
	 * status 0.
	 */
	public void makeMainWindow() {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}
		});
	}
	public static MyDialog createDialog(Component comp) {
		return createDialog(comp, null);
	}
	/**
	 * The owner is the nearest Dialog ancestor of comp, or else the nearest Frame ancestor, or
	 * else none.
	 */
	public static MyDialog createDialog(Component comp, String sizeKey) {
		Dialog d = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, comp);
		if (d != null) {
			return new MyDialog(d, sizeKey);
		}
		Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, comp);
		if (frame != null) {
			return new MyDialog(frame, sizeKey);
		}
		return new MyDialog(sizeKey);
	}
	/**
	 * Pairs each argument with its runtime class, with null becoming Object.class. For example,
	 * ("x", 3) becomes [String.class, "x", Integer.class, 3], so the constructor must declare
	 * String and Integer, not int, after the owner parameter.
	 */
	public static <T extends MyDialog> T createDialog(Component comp, Class<? extends T> clazz, Object... args) {
		ArrayList<Object> list = new ArrayList<Object>(args.length * 2);
		for (Object o : args) {
			list.add(o != null ? o.getClass() : Object.class);
			list.add(o);
		}
		return createDialogTypes(comp, clazz, list.toArray());
	}
	/**
	 * Expects args to alternate Class and value, and it must have even length because the loop
	 * runs outside the try. The owner is put first, as Dialog.class when comp has a dialog
	 * ancestor and otherwise as Frame.class, whose value may be null. getConstructor needs an
	 * exact public match, and any reflection or constructor failure is rethrown as a
	 * RuntimeException.
	 */
	public static <T extends MyDialog> T createDialogTypes(Component comp, Class<? extends T> clazz, Object... args) {

		ArrayList<Class> classList = new ArrayList<Class>();
		ArrayList<Object> argList = new ArrayList<Object>();
		Dialog d = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, comp);
		if (d != null) {
			argList.add(d);
			classList.add(Dialog.class);
		} else {
			Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, comp);
			argList.add(frame);
			classList.add(Frame.class);
		}
		// args holds alternating parameter types and values
		for (int i = 0; i < args.length; i += 2) {
			classList.add((Class)args[i]);
			argList.add(args[i + 1]);
		}
		try {
			Constructor<? extends T> constructor = clazz.getConstructor(classList.toArray(new Class[classList.size()]));
			return constructor.newInstance(argList.toArray());
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}

	}
	/**
	 * Looks up localized text by the dialog's runtime class and locale.
	 */
	protected String s(String key) {
		return MyLocalizable.s(getClass(), getLocale(), key);
	}
	protected String s(String key, Object... params) {
		return MyLocalizable.s(getClass(), getLocale(), key, params);
	}
	
	/**
	 * Returns true only if endDialog(OK) ran before the blocking setVisible returned.
	 */
	public boolean launchModal() {
		setModal(true);
		pack();
		setVisible(true);
		return getReturnCode() == OK;
	}
	public static boolean launchOkCancelDialog(Component parent, String title, JComponent panel) {
		return launchOkCancelDialog(parent, title, panel, (LayoutInfo[])null);
		
	}
	/**
	 * The size key joins the panel's class name and the title with "-", e.g. "a.b.Panel-Settings",
	 * so each panel-and-title pair keeps its own size; the component sizes are scoped by the
	 * panel's class.
	 */
	public static boolean launchOkCancelDialog(Component parent, String title, JComponent panel, LayoutInfo... infos) {
		MyDialog dialog = MyDialog.createDialog(parent, panel.getClass().getName() + "-" + title);

		dialog.setTitle(title);
		Container pane = dialog.getContentPane();
		pane.setLayout(new BorderLayout());
		pane.add(panel, BorderLayout.CENTER);
		pane.add(dialog.createOkCancelPanel(), BorderLayout.PAGE_END);
		if (infos != null) {
			dialog.setLayoutInfo(panel.getClass(), infos);
		}
		dialog.pack();

		return dialog.launchModal();
	}
	/**
	 * Adds the OK/Cancel row at PAGE_END of the existing content pane, which relies on that pane
	 * already using BorderLayout.
	 */
	public boolean launchOkCancelDialog(Component parent, String title) {
		setTitle(title);
		Container pane = getContentPane();
		pane.add(createOkCancelPanel(), BorderLayout.PAGE_END);
		pack();
		return launchModal();
	}
	/**
	 * Returns true only when OK is pressed; Escape and title-bar closing both give false.
	 */
	public static boolean launchOkDialog(Component parent, String title, JComponent panel) {
		MyDialog dialog = MyDialog.createDialog(parent, panel.getClass().getName() + "-" + title);

		dialog.setTitle(title);
		Container pane = dialog.getContentPane();
		pane.setLayout(new BorderLayout());
		pane.add(panel, BorderLayout.CENTER);
		pane.add(dialog.createOkPanel(), BorderLayout.PAGE_END);
		dialog.pack();

		return dialog.launchModal();
	}
	/**
	 * With no button row, the result is true only if something inside the panel calls
	 * endDialog(OK).
	 */
	public static boolean launchModalDialog(Component parent, String title, JComponent panel) {
		MyDialog dialog = MyDialog.createDialog(parent, panel.getClass().getName() + "-" + title);

		dialog.setTitle(title);
		Container pane = dialog.getContentPane();
		pane.add(panel);
		dialog.pack();
		return dialog.launchModal();
	}
	/**
	 * The dialog is not modal, so setVisible returns at once and the dialog is handed back while
	 * it is still showing.
	 */
	public static MyDialog launchModelLessDialog(Component parent, String title, JComponent panel) {
		MyDialog dialog = MyDialog.createDialog(parent, panel.getClass().getName() + "-" + title);

		dialog.setTitle(title);
		Container pane = dialog.getContentPane();
		pane.setLayout(new BorderLayout());
		pane.add(panel, BorderLayout.CENTER);
		pane.add(dialog.createCloseButtonPanel(), BorderLayout.PAGE_END);
		dialog.pack();
		dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
		return dialog;
	}
	/**
	 * Blocks the calling thread, polling isVisible every 10 ms with no timeout.
	 */
	public void waitForVisible() {
		while (!isVisible()) {
			Concurrents.sleep(10);
		}

	}
}
