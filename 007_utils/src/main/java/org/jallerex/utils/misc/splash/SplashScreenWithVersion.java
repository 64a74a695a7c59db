/*
 * Shows a splash screen whose PNG image is loaded from the package folder of a given class and
 * then painted with version and release-date text. The static getIcon method loads the image and
 * wraps it in an ImageIcon subclass that draws the two text lines after the image on every paint.
 * The constructor passes that icon to the parent splash screen, which sizes itself to the icon and
 * shows at once.
 */
package org.jallerex.utils.misc.splash;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.Exceptions;

public class SplashScreenWithVersion extends SplashScreen {
	public static final Color TEXT_COLOR = new Color(100, 100, 200);

	public SplashScreenWithVersion(Class clazz, String name, final String version, final String relDate) {
		super(getIcon(clazz, name, version, relDate));
	}

	public static Icon getIcon(Class clazz, String name, final String version, final String relDate) {
		String resourcePath = ClassUtils.getLocalClassPath(clazz) + "/" + name + ".png";
		Image image;
		// A read failure is rethrown through Exceptions.wrap, so building the screen fails rather
		// than showing without an image.
		try {
			image = Toolkit.getDefaultToolkit().createImage(IOUtils.loadBinaryFile(clazz.getClassLoader().getResourceAsStream(resourcePath)));
		} catch (IOException e) {
			throw Exceptions.wrap(e);
		}

		return new ImageIcon(image) {
			public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
				super.paintIcon(c, g, x, y);
				g.setColor(TEXT_COLOR);
				g.setFont(new Font("Dialog", Font.PLAIN, 11));
				((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				// Positions count up from the icon's bottom edge: for a 300-pixel-high image the
				// version line's top is at y 234 and the date line's top 16 pixels lower at 250.
				this.drawString("Version: " + version, g, x, getIconHeight() - 66);
				this.drawString("Release Date: " + relDate, g, x, getIconHeight() - 50);
			}

			private void drawString(String s, Graphics g, int x, int y) {
				FontMetrics fm = g.getFontMetrics();
				Rectangle2D r = fm.getStringBounds(s, g);
				r.getBounds();
				// Adding the ascent makes y the top of the text, and the text always starts 166
				// pixels left of the icon's right edge.
				g.drawString(s, x + getIconWidth() - 166, y + fm.getAscent());
			}
		};
	}
}
