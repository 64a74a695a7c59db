/*
 * Static helpers for Swing user interfaces. Recursive walks over the component tree assign
 * mnemonics, enable or disable subtrees, and deliver dispose and reconfigure callbacks. Font
 * helpers measure text and substitute a font for non-ASCII characters, keeping a static cache of
 * which installed fonts can show each character. Dialog helpers anchor each dialog at the nearest
 * enclosing scroll pane through unpackScrollable. Radio groups, input prompts and file choosers
 * read their starting state from OptionsCache and write it back only when the user confirms.
 */
package org.jallerex.utils.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.gui.hintList.HintListComponent;
import org.jallerex.utils.gui.hintList.HintTextField;
import org.jallerex.utils.gui.progress.InterruptException;
import org.jallerex.utils.jnlpSafe.JnlpManager;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.paragraph.Paragraph;

public class MySwingUtils
{
	/**
	 * Icon that takes up a square of size by size pixels but paints nothing, so it reserves space
	 * beside text without drawing.
	 */
	public static class EmptyIcon implements Icon
	{
		private int size;

		public EmptyIcon(int size)
		{
			this.size = size;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
		}

		@Override
		public int getIconWidth()
		{
			return size;
		}

		@Override
		public int getIconHeight()
		{
			return size;
		}
	}

	/**
	 * Shared 16-pixel and 12-pixel blank icons; both are stateless, so one instance can be used by
	 * any number of components.
	 */
	public final static Icon EMPTY_ICON = new EmptyIcon(16);
	public final static Icon EMPTY_ICON_12 = new EmptyIcon(12);

	/**
	 * Starts a traversal with an empty set of taken letters, so mnemonics are unique only within
	 * this one container tree, not across separate calls.
	 */
	public static void assignMnemonics(Container container)
	{
		MySwingUtils.assignMnemonics(new HashSet<Character>(), container);
	}

	/**
	 * Depth-first walk. A button is itself a Container, so its children are visited before it
	 * claims a letter; buttons earlier in component order get first choice.
	 */
	private static void assignMnemonics(HashSet<Character> occupied, Container container)
	{
		for (int i = 0; i < container.getComponentCount(); i++)
		{
			Component component = container.getComponent(i);
			if (component instanceof Container)
				assignMnemonics(occupied, (Container) component);
			if (component instanceof AbstractButton)
				assignMnemonics(occupied, (AbstractButton) component);
		}
	}

	private static void assignMnemonics(HashSet<Character> occupied, AbstractButton button)
	{
		int mnemonic = getMnemonic(occupied, button.getText());
		if (mnemonic != -1)
			button.setMnemonic(mnemonic);
	}

	/**
	 * Picks the first character of the title, lowercased and below 128, that no earlier button in
	 * this traversal has taken, and marks it taken. Example: "Open" takes 'o'; a later "Options"
	 * skips 'o' and takes 'p'. Returns -1 when every such character is already taken or the title
	 * is empty.
	 */
	private static int getMnemonic(HashSet<Character> occupied, String title)
	{
		for (int i = 0; i < title.length(); i++)
		{
			char c = Character.toLowerCase(title.charAt(i));
			if (c < 128 && !occupied.contains(c))
			{
				occupied.add(c);
				return c;
			}
		}
		return -1;
	}

	public static Frame getFrameAncestor(Component c)
	{
		return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, c);
	}

	/**
	 * Returns whether text antialiasing was on before the change, so a caller can restore it after
	 * painting. A plain Graphics is left untouched and reported as off.
	 */
	public static boolean setTextAntialiasing(Graphics g, boolean enable)
	{
		if (g instanceof Graphics2D)
		{
			Graphics2D g2 = (Graphics2D) g;
			boolean on = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING) == RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					enable ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			return on;
		}
		return false;
	}

	/**
	 * Same contract as setTextAntialiasing, but for shape antialiasing.
	 */
	public static boolean setAntialiasing(Graphics g, boolean enable)
	{
		if (g instanceof Graphics2D)
		{
			Graphics2D g2 = (Graphics2D) g;
			boolean on = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					enable ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
			return on;
		}
		return false;
	}

	/**
	 * Off-screen 1x1 ARGB context for measuring text when no component has a live Graphics.
	 */
	public static Graphics2D createCompatibleGraphics()
	{
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		return env.createGraphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
	}

	/**
	 * A component that is not displayable has no Graphics, so measurement falls back to an
	 * off-screen context using the component's font.
	 */
	public static Dimension physicalDimension(JComponent comp, Dimension logical)
	{
		Graphics g = comp.getGraphics();
		if (g == null)
			g = MySwingUtils.createCompatibleGraphics();
		return physicalDimension(g, comp.getFont(), logical);
	}

	/**
	 * Treats the bounds of "W" in the given font as one logical unit. Example: if "W" measures
	 * 11x15 pixels, a logical size of 40x3 becomes 440x45.
	 */
	public static Dimension physicalDimension(Graphics g, Font f, Dimension logical)
	{
		FontMetrics fm = g.getFontMetrics(f);
		Rectangle2D bounds = fm.getStringBounds("W", g);
		return new Dimension((int) Math.round(bounds.getWidth() * logical.width),
				(int) Math.round(bounds.getHeight() * logical.height));
	}

	/**
	 * Lazily looked-up Font(String, int, int) constructor. If the lookup fails it stays null and
	 * is tried again on the next call.
	 */
	private static Constructor<Font> fontCtor = null;

	private static Constructor<Font> getFontCtor()
	{
		if (fontCtor == null)
			try
			{
				fontCtor = Font.class.getConstructor(String.class, int.class, int.class);
			}
			catch (Exception e)
			{
			}
		return fontCtor;
	}

	/**
	 * The result is the given font unless some characters at or above 0x80 cannot be shown by it.
	 * Each such character contributes the set of fonts able to display it, and these sets are
	 * intersected. If some installed font covers every one of them, the first in iteration order
	 * is rebuilt with the original style and size. A null constructor or a reflection failure
	 * falls back to the original font.
	 */
	public static Font adjustFont(String text, Font font)
	{
		if (text == null)
			return font;
		else
		{
			Set<Font> displayableInt = null;
			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				if (c >= 0x80)
				{
					HashSet<Font> displayable = getDisplayableFonts(c);
					if (font.canDisplay(c))
						displayable.add(font);
					if (displayableInt == null)
						displayableInt = displayable;
					else
						displayableInt = CollectionUtils.intersect(displayable, displayableInt);
				}
			}
			// Keeps the original font when the text has no characters at or above 0x80, when the
			// original can show all of them, or when no single font covers them all.
			if (displayableInt == null || displayableInt.contains(font) || displayableInt.isEmpty())
				return font;
			else
			{
				// The candidate sets are hash sets, so which qualifying font is chosen is not
				// predictable.
				Font altFont = displayableInt.iterator().next();
				try
				{
					return getFontCtor().newInstance(altFont.getName(), new Integer(font.getStyle()),
							new Integer(font.getSize()));
				}
				catch (Exception e)
				{
					return font;
				}
			}
		}
	}

	/**
	 * Per-character list of installed fonts that can display that character. Entries are filled on
	 * first request and never evicted.
	 */
	private static Hashtable<Character, HashSet<Font>> displayableFontsCache = new Hashtable<Character, HashSet<Font>>();

	/**
	 * The first query for a character scans every installed font; later queries return the stored
	 * set.
	 */
	private static HashSet<Font> getDisplayableFonts(char c)
	{
		if (displayableFontsCache.containsKey(c))
			return displayableFontsCache.get(c);
		else
		{
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			Font[] fonts = ge.getAllFonts();
			HashSet<Font> set = new HashSet<Font>();
			for (int i = 0; i < fonts.length; i++)
				if (fonts[i].canDisplay(c))
					set.add(fonts[i]);
			displayableFontsCache.put(c, set);
			return set;
		}
	}

	/**
	 * Applies the flag to the component and to every descendant.
	 */
	public static void enableHierarchy(Component component, boolean enable)
	{
		enableHierarchy(component, enable, true);
	}

	/**
	 * True only when the component and every ancestor up to the root are enabled.
	 */
	public static boolean isHierarchyEnabled(Component component)
	{
		if (!component.isEnabled())
			return false;
		else if (component.getParent() == null)
			return true;
		else
			return isHierarchyEnabled(component.getParent());
	}

	/**
	 * With reflexive false, only the given root is left unchanged. The recursion uses the
	 * two-argument overload, so every descendant is always set.
	 */
	public static void enableHierarchy(Component component, boolean enable, boolean reflexive)
	{
		if (component == null)
			return;
		if (reflexive)
			component.setEnabled(enable);
		if (component instanceof Container)
		{
			Container container = (Container) component;
			for (int i = 0; i < container.getComponentCount(); i++)
			{
				enableHierarchy(container.getComponent(i), enable);
			}
		}
	}

	/**
	 * Pre-order walk: a DisposeListener is told before its children are.
	 */
	public static void notifyDispose(Component component)
	{
		if (component instanceof DisposeListener)
			((DisposeListener) component).disposed();

		if (component instanceof Container)
		{
			Container container = (Container) component;
			for (int i = 0; i < container.getComponentCount(); i++)
				notifyDispose(container.getComponent(i));
		}
	}

	/**
	 * If the defaultLaf property is set, returns at once, so neither the system look and feel nor
	 * initializeGraphicsEnv is applied. A look and feel that cannot be set is ignored, but
	 * graphics setup still runs.
	 */
	public static void initLookAndFeel()
	{
		if (JnlpManager.safeGetProperty("defaultLaf") != null)
			return;
		try
		{
			String lafName = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(lafName);
		}
		catch (Exception e)
		{
			// unsupported look and feel
		}
		initializeGraphicsEnv();
	}

	/**
	 * Requests font metrics from a throwaway off-screen context so that font and graphics setup
	 * happens here rather than at the first paint; the metrics themselves are discarded.
	 */
	public static void initializeGraphicsEnv()
	{
		MySwingUtils.createCompatibleGraphics().getFontMetrics();
	}

	public static ButtonGroup createGroup(AbstractButton... buttons)
	{
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < buttons.length; i++)
			group.add(buttons[i]);
		return group;
	}

	/**
	 * Adds the buttons from the three-argument createRadios to the container in title order.
	 */
	public static void createRadios(Container container, final Class clazz, final String key, String... titles)
	{
		for (JRadioButton r : createRadios(clazz, key, titles))
		{
			container.add(r);
		}
	}

	public static JPanel createRadiosLeft(Class clazz, String key, String... titles)
	{
		JPanel panel = new LeftPanel();
		createRadios(panel, clazz, key, titles);
		return panel;
	}

	/**
	 * The persisted choice is the index of the selected button, stored under clazz and key. The
	 * listener looks up the clicked button in the array, which is complete before any click can
	 * arrive.
	 */
	public static JRadioButton[] createRadios(final Class clazz, final String key, String... titles)
	{
		final JRadioButton[] buttons = new JRadioButton[titles.length];
		ButtonGroup g = new ButtonGroup();
		int current = OptionsCache.getInt(clazz, key, 0);
		int i = 0;
		ActionListener lis = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				OptionsCache.put(clazz, key, Integer.valueOf(ArrayUtils.indexOf(e.getSource(), (Object[]) buttons)));
			}
		};
		for (String title : titles)
		{
			JRadioButton b = new JRadioButton(title);
			// Caps the maximum size at the preferred size so a BoxLayout parent does not stretch
			// the button.
			b.setMaximumSize(b.getPreferredSize());
			g.add(b);
			b.addActionListener(lis);
			buttons[i++] = b;
		}
		// A stored index outside IntRange(0, buttons.length), for example one left from a longer
		// list of titles, leaves no button selected.
		if (new IntRange(0, buttons.length).contains(current))
			buttons[current].setSelected(true);
		return buttons;
	}

	public static JPanel createGroupPanel(AbstractButton... buttons)
	{
		return createGroupPanel(null, buttons);
	}

	/**
	 * Lays out the optional title label and then the buttons from left to right, and makes the
	 * buttons mutually exclusive.
	 */
	public static JPanel createGroupPanel(String title, AbstractButton... buttons)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		ButtonGroup group = new ButtonGroup();
		if (title != null)
		{
			panel.add(new MyLabel(title));
		}
		for (int i = 0; i < buttons.length; i++)
		{
			group.add(buttons[i]);
			panel.add(buttons[i]);
		}
		return panel;
	}

	/**
	 * The layout, panel, border and strut helpers all use the same 5-pixel gap.
	 */
	public static BorderLayout createGapBorderLayout()
	{
		return new BorderLayout(5, 5);
	}

	public static JPanel createGapBorderPanel()
	{
		return new JPanel(createGapBorderLayout());
	}

	public static Border createGapBorder()
	{
		int g = 5;
		return BorderFactory.createEmptyBorder(g, g, g, g);
	}

	public static Component createHorizontalGap()
	{
		return Box.createHorizontalStrut(5);
	}

	public static Dimension getUpperSize(Size size)
	{
		return new Dimension(MathUtils.ceil(size.getWidth()), MathUtils.ceil(size.getHeight()));
	}

	/**
	 * Translates the rectangle by the given point and keeps its size. Example: (1,2,10,5) offset
	 * by (3,4) becomes (4,6,10,5).
	 */
	public static Rectangle2D.Float offset(Rectangle2D.Float bounds, Point2D.Float location)
	{
		return new Rectangle2D.Float(bounds.x + location.x, bounds.y + location.y, bounds.width, bounds.height);
	}

	public static Point2D.Float getPosition(Rectangle2D.Float bounds)
	{
		return new Point2D.Float(bounds.x, bounds.y);
	}

	public static Size getSize(Rectangle2D bounds)
	{
		return new Size((float) bounds.getWidth(), (float) bounds.getHeight());
	}

	public static Point2D.Float negative(Point2D.Float p)
	{
		return new Point2D.Float(-p.x, -p.y);
	}

	/**
	 * True if any character has a code point above 0x4000; an empty string yields false.
	 */
	public static boolean isDecorative(String text)
	{
		for (int i = 0; i < text.length(); i++)
			if (isDecorative(text.charAt(i)))
				return true;
		return false;
	}

	private static boolean isDecorative(char c)
	{
		return c > 0x4000;
	}

	/**
	 * Searches the current thread's group and its subgroups for a thread named with the
	 * event-queue prefix. The array is twice activeCount because that count is only an estimate
	 * and enumerate silently drops threads that do not fit; empty slots are skipped.
	 */
	public static boolean isAwtRunning()
	{
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		Thread[] threads = new Thread[group.activeCount() * 2];
		group.enumerate(threads, true);
		for (int i = 0; i < threads.length; i++)
		{
			if (threads[i] == null)
				continue;
			if (threads[i].getName().startsWith("AWT-EventQueue-"))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing until the parent has a width, meaning it has been laid out. Example: in a
	 * 400x300 parent, a 100x50 component moves to (150,125).
	 */
	public static void centerComponent(JComponent comp)
	{
		Container parent = comp.getParent();
		if (parent != null && parent.getWidth() > 0)
			comp.setLocation((parent.getWidth() - comp.getWidth()) / 2, (parent.getHeight() - comp.getHeight()) / 2);
	}

	/**
	 * Returns the outermost JLayeredPane, since each later match while climbing overwrites the
	 * earlier one; the component itself counts. Returns null if there is none.
	 */
	public static JLayeredPane getLayeredPane(Component component)
	{
		JLayeredPane pane = null;
		while (component != null)
		{
			if (component instanceof JLayeredPane)
				pane = (JLayeredPane) component;
			component = component.getParent();
		}
		return pane;
	}

	/**
	 * Returns the nearest JLayeredPane, starting with the component itself.
	 */
	public static JLayeredPane getFirstLayeredPane(Component component)
	{
		while (component != null)
		{
			if (component instanceof JLayeredPane)
				return (JLayeredPane) component;
			component = component.getParent();
		}
		return null;
	}

	/**
	 * Adds up the locations of the component and of each ancestor below the outermost layered
	 * pane, giving coordinates in that pane's space. With no layered pane it climbs to the
	 * top-level container and includes that container's own location.
	 */
	public static Point getLocationOnLPane(Component component)
	{
		Point p = component.getLocation();
		Container cnt = component.getParent();
		JLayeredPane pane = MySwingUtils.getLayeredPane(component);
		while (cnt != pane)
		{
			Point pp = cnt.getLocation();
			p.x += pp.x;
			p.y += pp.y;
			cnt = cnt.getParent();
		}
		return p;
	}

	/**
	 * Places 10-pixel struts only between components, not at the ends. The box is validated first
	 * so its preferred height is known; its height is then fixed to that value while its width
	 * stays unbounded.
	 */
	public static Box horizontalBox(Component... comps)
	{
		Box box = new Box(BoxLayout.X_AXIS);
		for (int i = 0; i < comps.length; i++)
		{
			if (i != 0)
				box.add(Box.createHorizontalStrut(10));
			box.add(comps[i]);
		}
		box.validate();
		int height = box.getPreferredSize().height;
		box.setMaximumSize(new Dimension(Short.MAX_VALUE, height));
		box.setMinimumSize(new Dimension(height, height));
		return box;
	}

	/**
	 * Polls at most five times, 100 ms apart, about half a second in all. It returns whether or
	 * not the event thread has gone.
	 */
	public static void waitForAWTShutdown()
	{
		for (int i = 0; i < 5 && isAwtRunning(); i++)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pre-order: an IReconfigurable container reconfigures itself before its children do.
	 */
	public static void reconfigure(Component component)
	{
		if (component == null)
			return;
		if (component instanceof IReconfigurable)
		{
			((IReconfigurable) component).reconfigure();
		}
		if (component instanceof Container)
		{
			Container container = (Container) component;
			for (int i = 0; i < container.getComponentCount(); i++)
			{
				reconfigure(container.getComponent(i));
			}
		}
	}

	/**
	 * Runs synchronously on the event thread but only queues the task from any other thread, so
	 * callers off that thread cannot assume it has finished when this returns.
	 */
	public static void invokeInAwt(Runnable runnable)
	{
		if (EventQueue.isDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}

	/**
	 * Starts a new thread for each call; it sleeps for delay through Concurrents.sleep and then
	 * queues the runnable on the event thread.
	 */
	public static void invokeWithDelay(final int delay, final Runnable runnable)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				Concurrents.sleep(delay);
				SwingUtilities.invokeLater(runnable);
			}
		}.start();
	}

	/**
	 * The message goes through MessageFormat, so a literal apostrophe must be doubled, and is
	 * wrapped at 75 characters. Closing the dialog counts as no.
	 */
	public static boolean askYesNo(Component comp, String message, Object... params)
	{
		return JOptionPane.showConfirmDialog(unpackScrollable(comp),
				MySwingUtils.createMultilineLabel(MessageFormat.format(message, params), 75), "Confirm",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
	}

	/**
	 * Cancel or closing the window throws InterruptException instead of returning, which lets
	 * callers tell an abort apart from a no.
	 */
	public static boolean askYesNoCancel(Component comp, String message, Object... params)
	{
		int value = JOptionPane.showConfirmDialog(unpackScrollable(comp),
				MySwingUtils.createMultilineLabel(MessageFormat.format(message, params), 75), "Confirm",
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (value == JOptionPane.CANCEL_OPTION || value == JOptionPane.CLOSED_OPTION)
			throw new InterruptException();
		else
			return value == JOptionPane.YES_OPTION;
	}

	public static String askForString(Component comp, String message, String value)
	{
		return JOptionPane.showInputDialog(unpackScrollable(comp), message, value);
	}

	public static String askForString(Component comp, String message, String key, String value)
	{
		return askForString(comp, message, comp.getClass(), key, value);
	}

	/**
	 * Offers the value last stored under clazz and key, or the given value if none is stored. A
	 * cancelled dialog returns null and stores nothing.
	 */
	public static String askForString(Component comp, String message, Class clazz, String key, String value)
	{
		String ret = JOptionPane.showInputDialog(unpackScrollable(comp), message,
				OptionsCache.get(clazz, key, value));
		if (ret != null)
			OptionsCache.put(clazz, key, ret);
		return ret;
	}

	/**
	 * A non-numeric answer makes Integer.valueOf throw NumberFormatException; cancelling returns
	 * null.
	 */
	public static Integer askForInteger(Component comp, String message, int value)
	{
		String answer = JOptionPane.showInputDialog(unpackScrollable(comp), message, String.valueOf(value));
		return answer != null ? Integer.valueOf(answer) : null;
	}

	/**
	 * The stored default is keyed by the runtime class of comp. The raw answer is stored before it
	 * is parsed.
	 */
	public static Integer askForInteger(Component comp, String message, String key, int value)
	{
		String answer = JOptionPane.showInputDialog(unpackScrollable(comp), message,
				Integer.valueOf(OptionsCache.getInt(comp.getClass(), key, value)));
		if (answer != null)
			OptionsCache.put(comp.getClass(), key, answer);
		return answer != null ? Integer.valueOf(answer) : null;
	}

	public static Double askForDouble(Component comp, String message, double value)
	{
		String answer = JOptionPane.showInputDialog(unpackScrollable(comp), message, String.valueOf(value));
		return answer != null ? Double.valueOf(answer) : null;
	}

	public static File askForFileSave(Component comp, String key)
	{
		return askForFileSave(comp, comp.getClass(), key);
	}

	/**
	 * The chooser starts from the state OptionsCache holds for clazz and key, and that state is
	 * saved only when the user approves.
	 */
	public static File askForFileSave(Component comp, Class clazz, String key)
	{
		JFileChooser chooser = OptionsCache.createFileChooser(clazz, key);
		if (chooser.showSaveDialog(comp) == JFileChooser.APPROVE_OPTION)
		{
			OptionsCache.saveChooser(clazz, key, chooser);
			return chooser.getSelectedFile();
		}
		return null;
	}

	/**
	 * Has no persistence; the file, when given, is preselected.
	 */
	public static File askForFileSave(Component comp, File file)
	{
		JFileChooser chooser = new JFileChooser();
		if (file != null)
			chooser.setSelectedFile(file);
		if (chooser.showSaveDialog(comp) == JFileChooser.APPROVE_OPTION)
			return chooser.getSelectedFile();
		return null;
	}

	public static File askForFileOpen(Component comp, String key)
	{
		return askForFileOpen(comp, comp.getClass(), key);
	}

	public static File askForFileOpen(Component comp, Class clazz, String key)
	{
		JFileChooser chooser = OptionsCache.createFileChooser(clazz, key);
		if (chooser.showOpenDialog(comp) == JFileChooser.APPROVE_OPTION)
		{
			OptionsCache.saveChooser(clazz, key, chooser);
			return chooser.getSelectedFile();
		}
		return null;
	}

	public static File askForFolder(Component comp, String key)
	{
		return askForFolder(comp, comp.getClass(), key);
	}

	public static File askForFolder(Component comp, Class clazz, String key)
	{
		JFileChooser chooser = OptionsCache.createFileChooser(clazz, key);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(comp) == JFileChooser.APPROVE_OPTION)
		{
			OptionsCache.saveChooser(clazz, key, chooser);
			return chooser.getSelectedFile();
		}
		return null;
	}

	public static <T> T askForValue(Component comp, String message, Collection<T> values, T value)
	{
		return askForValue(comp, message, values, value, false, true);
	}

	public static <T> T askForValue(Component comp, String message, T[] values, T value)
	{
		return askForValue(comp, message, Arrays.asList(values), value, false, true);
	}

	public static <T> T askForValue(Component comp, String message, Collection<T> values, T value, boolean contains)
	{
		return askForValue(comp, message, values, value, contains, true);
	}

	/**
	 * The modal dialog blocks until it ends. The choice travels through a one-element array
	 * because the anonymous hint component cannot assign a local variable. Picking an entry from
	 * the hint list stores it and ends with OK. Pressing OK without picking returns the initial
	 * value, not the typed text.
	 */
	public static <T> T askForValue(Component comp, String message, final Collection<T> values, T value,
			final boolean contains, final boolean caseSensitive)
	{
		MyDialog dialog = MyDialog.createDialog(comp, "askForValue"); //$NON-NLS-1$
		dialog.setModal(true);
		dialog.setTitle(message);
		Container content = dialog.getContentPane();
		content.setLayout(new BorderLayout());
		final Object[] selected = new Object[] { value };
		HintTextField field = new HintTextField(new HintListComponent()
		{
			@Override
			protected ListModel getModel(String prefix)
			{
				return getModel(values, prefix, contains, caseSensitive);
			}

			@Override
			protected void onObjectSelected(Object object)
			{
				selected[0] = object;
				dialog.endDialog(MyDialog.OK);
			}
		});
		if (value != null)
			field.setText(value.toString());
		content.add(field, BorderLayout.PAGE_START);
		content.add(dialog.createOkCancelPanel(), BorderLayout.PAGE_END);
		dialog.pack();

		dialog.setVisible(true);
		if (dialog.getReturnCode() == MyDialog.OK)
			return (T) selected[0];
		else
			return null;
	}

	/**
	 * A double click ends the dialog only when something is selected. OK with no selection still
	 * returns null, because getSelectedValue is null.
	 */
	public static <T> T askForValueList(Component comp, String message, final Collection<T> values)
	{
		final MyDialog dialog = MyDialog.createDialog(comp, "askForValueList"); //$NON-NLS-1$
		dialog.setModal(true);
		dialog.setTitle(message);
		Container content = dialog.getContentPane();
		content.setLayout(new BorderLayout());
		final JList list = new JList(new ListListModel(values));
		list.addMouseListener(new DoubleClickTrigger()
		{
			@Override
			protected void doubleClicked(MouseEvent e)
			{
				if (list.getSelectedValue() != null)
					dialog.endDialog(MyDialog.OK);
			}
		});
		content.add(new JScrollPane(list));
		content.add(dialog.createOkCancelPanel(), BorderLayout.PAGE_END);
		dialog.pack();

		dialog.setVisible(true);
		if (dialog.getReturnCode() == MyDialog.OK)
			return (T) list.getSelectedValue();
		else
			return null;
	}

	public static void showError(Component comp, String message, Object... params)
	{
		JOptionPane.showConfirmDialog(unpackScrollable(comp), MessageFormat.format(message, params), "Error", //$NON-NLS-1$
				JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
	}

	public static void showError(Component comp, String message)
	{
		JOptionPane.showConfirmDialog(unpackScrollable(comp), message, "Error", JOptionPane.DEFAULT_OPTION, //$NON-NLS-1$
				JOptionPane.ERROR_MESSAGE);
	}

	public static void showError(Component comp, JComponent component)
	{
		JOptionPane.showConfirmDialog(unpackScrollable(comp), component, "Error", //$NON-NLS-1$
				JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows the text unwrapped in a transparent area using the label font, inside a scroll pane
	 * sized to the text plus 20 pixels and capped at 500x400. Example: text preferring 800x100
	 * gets a 500x120 viewport.
	 */
	public static void showErrorLong(Component comp, String message)
	{
		JTextArea pane = new JTextArea(message);
		pane.setFont(UIManager.getFont("Label.font")); //$NON-NLS-1$
		pane.setEditable(true);
		pane.setOpaque(false);
		pane.setCaretPosition(0);
		pane.setLineWrap(false);
		JScrollPane scrollPane = new JScrollPane(pane);
		Dimension pref = pane.getPreferredSize();
		scrollPane.setPreferredSize(new Dimension(Math.min(pref.width + 20, 500), Math.min(pref.height + 20, 400)));
		JOptionPane.showConfirmDialog(unpackScrollable(comp), scrollPane, "Error", JOptionPane.DEFAULT_OPTION, //$NON-NLS-1$
				JOptionPane.ERROR_MESSAGE);
	}

	public static void showMessage(Component comp, String message, Object... params)
	{
		JOptionPane.showConfirmDialog(unpackScrollable(comp), MessageFormat.format(message, params),
				"Information", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
	}

	public static void showMessage(Component comp, String title, String message, Object... params)
	{
		JOptionPane.showConfirmDialog(unpackScrollable(comp), MessageFormat.format(message, params),
				title, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Builds a one-link HTML body in the pane's own font family and size; activating the link runs
	 * the action on the listener's thread.
	 */
	@Deprecated
	public static JTextPane createLink(String text, final Runnable action)
	{
		JTextPane area = new JTextPane();
		area.setEditable(false);
		area.setFocusable(false);
		area.setOpaque(false);
		area.setEditorKit(new HTMLEditorKit());
		try
		{
			area.read(new StringReader("<body style=\"font-family: " + area.getFont().getName() + "; font-size: " //$NON-NLS-1$ //$NON-NLS-2$
					+ area.getFont().getSize() + "\"><a href=\"\">" + text + "</a></body>"), null); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		area.addHyperlinkListener(new HyperlinkListener()
		{
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e)
			{
				if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
				{
					action.run();
				}
			}
		});
		return area;
	}

	/**
	 * Wraps the text with Paragraph.format at lineLength; the pane is read-only, unfocusable and
	 * transparent so it looks like a label.
	 */
	public static JTextPane createMultilineLabel(String text, int lineLength)
	{
		JTextPane area = new JTextPane();
		area.setEditable(false);
		area.setFocusable(false);
		area.setOpaque(false);
		area.setText(Paragraph.format(text, lineLength));
		return area;
	}

	/**
	 * A left-button click with a count above one, or pressing Enter, runs the action and consumes
	 * the event. Enter reaches the listener only while comp has keyboard focus.
	 */
	public static void onDblClkEnter(JComponent comp, final Runnable action)
	{
		comp.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getButton() == MouseEvent.BUTTON1)
				{
					if (e.getClickCount() > 1)
					{
						action.run();
						e.consume();
					}
				}
			}
		});
		comp.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					action.run();
					e.consume();
				}
			}
		});
	}

	/**
	 * Depth-first search for the first focusable component that is not a panel, label, scroll pane
	 * or viewport. That component is returned even if the focus request fails. Returns null if
	 * none is found.
	 */
	public static Component focusFirst(Component c)
	{
		if (c.isFocusable() && !(c instanceof JPanel) && !(c instanceof JLabel) && !(c instanceof JScrollPane)
				&& !(c instanceof JViewport))
		{
			c.requestFocusInWindow();
			return c;
		}
		else if (c instanceof Container)
		{
			Container cont = (Container) c;
			for (int i = 0; i < cont.getComponentCount(); i++)
			{
				Component focused = focusFirst(cont.getComponent(i));
				if (focused != null)
					return focused;
			}
		}
		return null;
	}

	/**
	 * Returns the nearest enclosing JScrollPane, or c itself when it is one, so dialogs are placed
	 * relative to the whole scroll area. Otherwise returns c, which may be null.
	 */
	public static Component unpackScrollable(Component c)
	{
		JScrollPane scroll = MySwingUtils.getAncestorOfClass(c, JScrollPane.class);
		return (scroll != null) ? scroll : c;
	}

	/**
	 * Unlike SwingUtilities.getAncestorOfClass, which starts at the parent, this also accepts c
	 * itself.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Component> T getAncestorOfClass(Component c, Class<T> clazz)
	{
		if (clazz.isInstance(c))
			return (T) c;
		else
			return (T) SwingUtilities.getAncestorOfClass(clazz, c);
	}

	/**
	 * Sizes the field to the preferred size of a fresh JTextField holding the sample text, so the
	 * measurement uses that field's default font rather than this field's font.
	 */
	public static <T extends JTextField> T setFixedFieldSize(T field, String text)
	{
		Dimension size = new JTextField(text).getPreferredSize();
		field.setPreferredSize(size);
		field.setMinimumSize(size);
		return field;
	}

	/**
	 * Defers the focus request until the events already queued have been processed, for example
	 * after a window becomes visible.
	 */
	public static void focusLater(final Component c)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				c.requestFocusInWindow();
			}
		});
	}

	/**
	 * Strict ancestry: a component is not its own ancestor. Climbs the parent chain and returns
	 * false on reaching the root.
	 */
	public static boolean isAncestor(Container container, Component component)
	{
		Container parent = component.getParent();
		return (container == parent) ? true : ((parent == null ? false : isAncestor(container, parent)));
	}
}
