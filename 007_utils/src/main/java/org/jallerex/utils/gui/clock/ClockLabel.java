/*
 * Animates a clock by cycling a label through twelve preloaded icon frames, one every 500 ms, so a
 * full turn takes six seconds. The frames load once for the class. The size value picks the small
 * or large row, and the timer runs only while the label is displayed.
 */
package org.jallerex.utils.gui.clock;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.Timer;

import org.jallerex.utils.lang.ResourceManager;

public class ClockLabel extends JLabel {
	private static Icon[] smallIcons = new Icon[12];

	private static Icon[] largeIcons = new Icon[12];

	/**
	 * The row index equals SMALL or LARGE. Any other size fails with an index error when the
	 * constructor sets the first icon.
	 */
	private static Icon[][] icons = new Icon[][] { smallIcons, largeIcons };

	private Timer timer;

	private int phase = 0;

	public static final int SMALL = 0;

	public static final int LARGE = 1;

	private int size;

	static {
		loadImages();
	}

	public ClockLabel(int size) {
		timer = new Timer(500, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tick();
			}
		});
		this.size = size;
		setIcon();
	}

	protected void tick() {
		// Wraps after the last frame, so phase 11 goes back to 0.
		phase = (phase + 1) % icons[size].length;
		setIcon();
		repaint();
	}

	private void setIcon() {
		setIcon(icons[size][phase]);
	}

	@Override
	public void addNotify() {
		timer.start();
		super.addNotify();
	}

	@Override
	public void removeNotify() {
		timer.stop();
		super.removeNotify();
	}

	private static void loadImages() {
		for (int i = 0; i < smallIcons.length; i++) {
			// DecimalFormat "00" pads the index, giving names such as clock16_03.png.
			smallIcons[i] = ResourceManager.getIcon("clock16_" + new DecimalFormat("00").format(i) + ".png",
					ClockLabel.class);
			largeIcons[i] = ResourceManager.getIcon("clock32_" + new DecimalFormat("00").format(i) + ".png",
					ClockLabel.class);
		}
	}

	public static int getSmallIconCount() {
		return smallIcons.length;
	}

	public static Icon getSmallIcon(int index) {
		return smallIcons[index];
	}

	/**
	 * Sizes the label to the icon of the frame currently shown.
	 */
	public void setSize() {
		Icon icon = icons[size][phase];
		setSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
	}
}
