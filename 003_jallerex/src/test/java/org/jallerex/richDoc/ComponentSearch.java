package org.jallerex.richDoc;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Finds the components of a window that the tests drive, waits for what the window does, and types
 * into a rich view.
 */
public class ComponentSearch {
	/**
	 * The components of the type below the container, depth first.
	 */
	public static <T extends Component> ArrayList<T> all(Container container, Class<T> type) {
		ArrayList<T> list = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				list.add(type.cast(c));
			if (c instanceof Container)
				list.addAll(all((Container) c, type));
		}
		return list;
	}

	/**
	 * The first of them, or null.
	 */
	public static <T extends Component> T find(Container container, Class<T> type) {
		ArrayList<T> list = all(container, type);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Waits up to 30 seconds for the condition.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
	}

	public static void key(Component view, int id, int modifiers, int code, char c) {
		view.dispatchEvent(new KeyEvent(view, id, System.currentTimeMillis(), modifiers, code, c));
	}

	/**
	 * Spaces and Enter go as key presses, other characters as typed keys, as RichView splits them.
	 */
	public static void type(Component view, String text) {
		for (char c : text.toCharArray()) {
			if (c == '\n')
				key(view, KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_ENTER, c);
			else if (c == ' ')
				key(view, KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_SPACE, c);
			else
				key(view, KeyEvent.KEY_TYPED, 0, KeyEvent.VK_UNDEFINED, c);
		}
	}
}
