/*
 * Loads the windowsUtils native library and wraps native calls that create, update and hide tray
 * icons keyed by caller-chosen ids. AWT images become a one-bit transparency mask plus a
 * 4-byte-per-pixel buffer, and the id returned by the native createIcon is what the tray methods
 * take. Ids given to createTrayIcon are remembered so hideIcons can hide them.
 */
package org.jallerex.windowsUtils;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.LinkedHashSet;

import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;

public class WindowsUtils
{
	static
	{
		try
		{
			System.loadLibrary("windowsUtils");
		}
		catch (Throwable e)
		{
			// A load failure is only printed, so class initialization still completes.
			e.printStackTrace();
		}
	}
	
	// Calling this forces the static initializer, which loads the native library.
	static void load()
	{
	}
	
	/**
	 * Insertion ordered and free of duplicates; ids are never removed.
	 */
	private static LinkedHashSet<Integer> createdIcons = new LinkedHashSet<Integer>();
	
	public static void setTrayIcon(int id, Image image)
	{
		setTrayIcon(id, createIcon(image));
	}

	public static void createTrayIcon(int id, String tip, int iconId)
	{
		createdIcons.add(id);
		createTrayIconImpl(id, tip, iconId);
	}
	public static void createTrayIcon(int id, String tip, Image image)
	{
		createTrayIcon(id, tip, createIcon(image));
	}

	public static void setBaloonText(int id, String title, String text)
	{
		setBaloonTextImpl(id, StringUtils.shorten(title, 63), StringUtils.shorten(text, 255));
	}
	public native static void setBaloonTextImpl(int id, String title, String text);

	public native static void createTrayIconImpl(int id, String tip, int iconId);
	public native static void setTrayIcon(int id, int iconId);
	
	public static void setTrayTooltip(int id, String tooltip)
	{
		setTrayTooltipImpl(id, StringUtils.shorten(tooltip, 63));
	}
	public native static void setTrayTooltipImpl(int id, String tooltip);
	
	public static void hideIcons()
	{
		for (int id : createdIcons)
		{
			hideTrayIcon(id);
		}
	}
	public native static void hideTrayIcon(int id);

	public static native int createIcon(int width, int height, byte[] mask, byte[] data);
	public static int createIcon(Image image)
	{
		if (image instanceof BufferedImage)
			return createIcon((BufferedImage)image);
		else
			return createIcon(BitmapUtils.toBufferedImage(image));
	}
	public static int createIcon(BufferedImage i)
	{
		int rw = i.getWidth();
		// mask rows are padded to a multiple of 16 bits
		int rw32 = MathUtils.modCeil(rw, 16);

		// Width 20 gives rw32 of 32, so 4 mask bytes per row; height 2 gives an 8-byte mask and
		// 160 data bytes.
		byte[] mask = new byte[rw32 / 8 * i.getHeight()];
		byte[] data = new byte[i.getHeight() * rw * 4];
		
		for (int j = 0; j < i.getHeight(); j++)
		{
			// m is a bit index into the mask; padding bits at each row end stay zero.
			int m = rw32 * j;
			int d = rw * j * 4;
			for (int c = 0; c < rw; c++)
			{
				Color color = new Color(i.getRGB(c, j), true);
				int a = color.getAlpha();
				if (a < 128)
					mask[m / 8] |= 1  << (7 - (m % 8));

				data[d + 2] = (byte)color.getRed();
				data[d + 1] = (byte)color.getGreen();
				// Bytes go blue, green, red; each pixel's fourth byte stays zero.
				data[d + 0] = (byte)color.getBlue();
				m++;
				d += 4;
			}
		}
		
		int id = createIcon(rw, i.getHeight(), mask, data);
		return id;
	}
}
