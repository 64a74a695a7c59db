/*
 * Status label that reflects recent console activity. It registers a listener with the shared
 * ConsoleDialog. Each message records the time it arrived, refreshes the icon and starts a
 * one-shot timer. updateIcon shows the error icon for ten seconds after an error and the output
 * icon for five seconds after other text. It re-arms the timer while either icon is shown, so the
 * label falls back to the plain icon. A left-button double click opens the dialog.
 */
package org.jallerex.utils.misc.console;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;

import javax.swing.JLabel;
import javax.swing.Timer;

import org.jallerex.utils.lang.BooleanGauge;
import org.jallerex.utils.lang.ResourceManager;

public class ConsoleIcon extends JLabel {

	/**
	 * Durations are in milliseconds and are compared against System.currentTimeMillis differences.
	 */
	private static final long ERROR_DURATION = 10 * 1000;

	private static final long MESSAGE_DURATION = 5 * 1000;

	/**
	 * Constant names double as resource names, e.g. consoleError.png, loaded on first use relative
	 * to the enum's class and then cached.
	 */
	private enum Icon {
		console, consoleOut, consoleError;

		private javax.swing.Icon icon;

		public javax.swing.Icon getIcon() {
			if (icon == null)
				icon = ResourceManager.getIcon(toString() + ".png", getClass());
			return icon;
		}

	}

	private Icon icon;

	/**
	 * Fires once after one second, since repeats are turned off in the constructor, and rechecks
	 * the icon.
	 */
	private Timer timer = new Timer(1000, new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			updateIcon();
		}

	});

	/**
	 * Both start at zero, so the label shows the plain icon until the first message.
	 */
	protected long lastError, lastMessage;

	public ConsoleIcon() {
		timer.setRepeats(false);
		setIcon(Icon.console);
		setToolTipText("System Console");
		ConsoleDialog cview = ConsoleDialog.getInstance();
		if (cview != null) {
			cview.addConsoleListener(listenerFor(this));
		}
		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1
						&& ConsoleDialog.getInstance() != null) {
					ConsoleDialog.getInstance().setVisible(true);
				}
			}

		});
	}

	/**
	 * The dialog outlives icons, so its listener refers to the icon only weakly.
	 */
	private static ConsoleListener listenerFor(ConsoleIcon consoleIcon) {
		final WeakReference<ConsoleIcon> ref = new WeakReference<ConsoleIcon>(consoleIcon);
		return new ConsoleListener() {

			@Override
			public void messageAdded(String text, boolean error) {
				// Once the icon has been collected, the listener stays registered but ignores
				// messages.
				ConsoleIcon owner = ref.get();
				if (owner == null)
					return;
				if (error) {
					owner.lastError = System.currentTimeMillis();
				} else {
					owner.lastMessage = System.currentTimeMillis();
				}
				owner.updateIcon();
				owner.timer.start();
			}

		};
	}

	private BooleanGauge updateLock = new BooleanGauge();

	/**
	 * With an error at 0 s and a message at 8 s, the icon is the error one at 9 s, the output one
	 * at 11 s, and plain at 14 s. updateIcon returns at once when updateLock.set() reports true,
	 * and resets the lock at the end.
	 */
	protected synchronized void updateIcon() {
		if (updateLock.set())
			return;
		long now = System.currentTimeMillis();
		if (now - lastError < ERROR_DURATION) {
			setIcon(Icon.consoleError);
		} else if (now - lastMessage < MESSAGE_DURATION) {
			setIcon(Icon.consoleOut);
		} else {
			setIcon(Icon.console);
		}
		// Re-arming every second while a non-plain icon shows is what eventually restores the
		// plain icon.
		if (icon != Icon.console) {
			timer.start();
		}
		updateLock.reset();
	}

	/**
	 * Skips the label update when the state is unchanged; this overload takes the enum, not a
	 * Swing icon.
	 */
	private void setIcon(Icon icon) {
		if (this.icon == icon)
			return;
		this.icon = icon;
		super.setIcon(icon.getIcon());
	}

}
