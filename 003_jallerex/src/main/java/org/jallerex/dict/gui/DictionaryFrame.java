/*
 * Starts the dictionary as a standalone main window. main sets the look and feel and loads the
 * option store before it builds the frame, because the panel reads saved options while it is
 * constructed.
 */
package org.jallerex.dict.gui;

import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.swing.MyFrame;
import org.jallerex.utils.swing.MySwingUtils;

public class DictionaryFrame extends MyFrame {

	private DictionaryPanel panel;

	public DictionaryFrame() {
		setTitle("Dictionary");
		getContentPane().add(panel = new DictionaryPanel());
		setLayoutInfo(panel.getLayouts());
		makeMainWindow(true);
		restoreOrPack();
	}

	public static void main(String[] args) {
		MySwingUtils.initLookAndFeel();
		new OptionsCache(".options.xml");
		new DictionaryFrame().setVisible(true);
	}
}
