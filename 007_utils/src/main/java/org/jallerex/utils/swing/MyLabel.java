package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A JLabel whose preferred and maximum sizes shrink to its minimum size unless a preferred size is
 * set, with setters that return the label for chaining.
 */
public class MyLabel extends JLabel {
	public MyLabel(String title) {
		super(title);
	}
	public MyLabel() {
		super();
	}

	/**
	 * Unless a preferred size was set explicitly, the preferred size equals the minimum size.
	 */
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		return new Dimension(getMinimumSize().width, getMinimumSize().height);
	}

	/**
	 * The maximum size always equals the minimum size, so layouts such as BoxLayout never stretch
	 * the label.
	 */
	public Dimension getMaximumSize() {
		return new Dimension(getMinimumSize().width, getMinimumSize().height);
	}
	public MyLabel setLabelFor(Component component, int mnemonic) {
		setLabelFor(component);
		setDisplayedMnemonic(mnemonic);
		return this;
	}
	public MyLabel setBrdr(Border border) {
		setBorder(border);
		return this;
	}
	public MyLabel setInsets(Insets insets) {
		setBorder(new EmptyBorder(insets));
		return this;
	}

	public MyLabel setPrefSize(int width, int height) {
		setPreferredSize(new Dimension(width, height));
		return this;
	}


}
