/*
 * Acts as a Swing Icon that loads its image from the class loader only on the first paint or size
 * query. The image is found under the class's local path joined with fileName. If the resource is
 * missing, the icon stays null: painting does nothing, the size reads as 1x1, and every later call
 * looks again and prints to stderr again.
 */
package org.jallerex.utils.lang;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.io.IOUtils;

public class LazyIcon
		implements Icon
{
	private Icon icon;
	private Class cls;
	private String fileName;

	public LazyIcon(Class cls, String fileName)
	{
		this.cls = cls;
		this.fileName = fileName;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Icon icon = getIcon();
		if (icon != null)
			icon.paintIcon(c, g, x, y);
	}

	public int getIconWidth()
	{
		Icon icon = getIcon();
		return icon != null ? icon.getIconWidth() : 1;
	}

	public int getIconHeight()
	{
		Icon icon = getIcon();
		return icon != null ? icon.getIconHeight() : 1;
	}

	public Icon getIcon()
	{
		if (icon == null)
		{
			String name = ClassUtils.getLocalClassPath(cls) + "/" + fileName;
			URL url = cls.getClassLoader().getResource(name);
			if (url == null)
			{
				System.err.println("no icon " + ClassUtils.getLocalClassPath(cls) + "/" + fileName);
			}
			else
			{
				try
				{
					byte[] data = IOUtils.loadBinaryFile(url.openStream());
					// Reads the whole stream into bytes and lets the Toolkit decode the image. Any
					// failure becomes a RuntimeException naming the class and the file.
					icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(data));
				}
				catch (Throwable e)
				{
					throw new RuntimeException("Failed to load icon " + cls.getName() + "#" + fileName, e);
				}
			}
		}
		return icon;
	}

	/**
	 * Turns any Icon into an ImageIcon: a LazyIcon is unwrapped first, and other icon types are
	 * rendered through BitmapUtils into a buffered image.
	 */
	public static ImageIcon resolve(Icon icon)
	{
		if (icon == null)
			return null;
		if (icon instanceof LazyIcon)
			icon = ((LazyIcon)icon).getIcon();
		if (icon instanceof ImageIcon)
		{
			return (ImageIcon)icon;
		}
		{
			return new ImageIcon(BitmapUtils.toBufferedImage(icon));
		}
	}
}
