/*
 * Lets the user turn bright background pixels of an image white, using a slider with a live
 * preview. The static entry point puts the panel in an OK/Cancel dialog. Each slider move rebuilds
 * the preview through updateIntensity and stores the value in OptionsCache, so the next dialog
 * opens at the last threshold.
 */
package org.jallerex.richDoc.gui.bitmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.swing.BLPanel;
import org.jallerex.utils.swing.MyDialog;

public class RemoveBackground extends BLPanel
{
	private BufferedImage image;
    private JSlider slider;
    private JLabel label;

	public RemoveBackground(BufferedImage image)
	{
		this.image = image;
		// The 0 to 255 range, times three, covers every sum of three 8-bit channels. The start
		// value is read from OptionsCache and defaults to 5.
		slider = new JSlider(JSlider.HORIZONTAL, 0, 255,
				OptionsCache.getInt(getClass(), "intensity", 5));
        slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e)
			{
                label.setIcon(new ImageIcon(updateIntensity()));
    			OptionsCache.put(RemoveBackground.class, "intensity",
	    				slider.getValue());
			}
        });
        top(slider);
        label = new JLabel(new ImageIcon(image));
        center(new JScrollPane(label));
	}

	protected BufferedImage updateIntensity()
	{
		BufferedImage copy = new BufferedImage(image.getWidth(), image
				.getHeight(), BufferedImage.TYPE_INT_ARGB);
		int sliderValue = slider.getValue();
		int whiteRgb = Color.WHITE.getRGB();

		for (int y = 0; y < image.getHeight(); y++)
		{
			for (int x = 0; x < image.getWidth(); x++)
			{
				int rgb = image.getRGB(x, y);
				Color color = new Color(rgb, true);

				int intensitySum =
					color.getRed() + color.getGreen() + color.getBlue();
				// At slider 200 the limit is 600, so (210, 205, 190) sums to 605 and becomes
				// opaque white, while (200, 200, 199) sums to 599 and keeps its ARGB value.
				if (intensitySum > sliderValue * 3)
					copy.setRGB(x, y, whiteRgb);
				else
					copy.setRGB(x, y, rgb);
			}
		}
		return copy;
	}

	public static BufferedImage removeBackground(Component parent,
			BufferedImage image)
	{
		RemoveBackground comp = new RemoveBackground(image);
		// Cancel gives null. OK always applies the current threshold, even though the first
		// preview shows the unchanged image.
		if (MyDialog.launchOkCancelDialog(parent, "Remove Background", comp))
			return comp.updateIntensity();
		else
			return null;
	}
}
