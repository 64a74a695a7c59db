package org.jallerex.utils.misc.splash;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ClassUtils;

/**
 * SplashScreen dialog. Can be disposed by calling {@link #dispose} on its
 * instance, or with the static {@link #disposeLater} method (which will run the
 * <code>Runnable</code> for you)
 */
public class SplashScreen extends Dialog {
	/**
	 * Holds the most recently constructed splash screen. The disposeLater task clears it, so a
	 * later call finds null and disposes nothing.
	 */
	private static SplashScreen instance;

	protected SplashScreen(Icon icon) {
		// A Dialog needs an owner, so a new Frame is created for it. The Frame is never shown.
		super(new Frame());
		setUndecorated(true);
		instance = this;

		add(new JLabel(icon));
		setAlwaysOnTop(true);
		// The size is set before setLocationRelativeTo(null), because centering on screen uses the
		// current size.
		setSize(icon.getIconWidth(), icon.getIconHeight());
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Shows SplashScreen
	 * 
	 * @param clazz
	 *            The class whose class loader will be used to load the
	 *            resource
	 * @param fileName
	 *            Local name (in the package dir of <code>clazz</code>) of the
	 *            file. Must be something that's understandable by {@link Image}
	 * @return the splash screen, or null to indicate that the file could not
	 *         be opened (error printed to stderr)
	 */
	public static SplashScreen show(Class clazz, String fileName) {
		try {
			String resourcePath = ClassUtils.getLocalClassPath(clazz) + "/" + fileName;
			// ImageIcon waits for the image to load, so the icon's width and height are known when
			// the constructor sizes the dialog.
			final Image image = Toolkit.getDefaultToolkit().createImage(IOUtils.loadBinaryFile(clazz.getClassLoader().getResourceAsStream(resourcePath)));
			final SplashScreen screen = new SplashScreen(new ImageIcon(image));

			return screen;
		} catch (IOException e) {
			// Load failures are only printed here. Callers must handle the null return.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Calls <code>disposeLater(null)</code>
	 */
	public static synchronized SplashScreen disposeLater() {
		return disposeLater(null);
	}

	/**
	 * Disposes splashscreen using SwingUtilities.invokeLater. When
	 * done, runs the <code>runnable</code> using same function. Causes the
	 * splashscreen to disappear exactly when <code>runnable</code> starts
	 * executing, because the first <code>invokeLater</code> also posts a
	 * <code>runnable.invokeLater</code>.
	 * 
	 * @returns The splash screen instance, or null if it has already been
	 *          disposed by a previous call to this method.
	 */
	public static synchronized SplashScreen disposeLater(final Runnable runnable) {
		// This is read before the task is posted, because the task sets instance to null.
		final SplashScreen i = instance;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (instance != null) {
					instance.dispose();
					instance = null;
				}
				if (runnable != null) {
					// This is posted as a separate event, so the dispose above has been processed
					// before runnable starts.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							runnable.run();
						}
					});
				}
			}
		});
		return i;
	}

	private boolean disposing;

	/**
	 * Disposes the splash screen together with its hidden owner Frame. The Frame disposes the
	 * windows it owns, so this runs again from there and must not dispose the Frame twice.
	 */
	@Override
	public void dispose() {
		super.dispose();
		if (!disposing) {
			disposing = true;
			getOwner().dispose();
		}
	}

	public static SplashScreen getInstance() {
		return instance;
	}
}
