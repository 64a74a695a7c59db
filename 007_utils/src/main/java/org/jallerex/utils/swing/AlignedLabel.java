/*
 * Shows a single JLabel in the leading-edge slot of a BorderLayout, so the text sits at the line
 * start instead of stretching across the panel.
 */
package org.jallerex.utils.swing;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 首寄せのJLabel
 */
public class AlignedLabel extends JPanel {

	private JLabel label;

	public AlignedLabel(String title) {
		setLayout(new BorderLayout());
		add(label = new JLabel(title), BorderLayout.BEFORE_LINE_BEGINS);
	}

	/**
	 * テキストを設定する
	 * @param text
	 */
	public void setText(String text) {
		label.setText(text);
	}
}
