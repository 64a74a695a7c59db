package org.jallerex.richDoc.drawing.view;

import static org.jallerex.richDoc.ComponentSearch.all;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.BitmapBox;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.gui.wizScanner.ScannerWizard;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.printing.PaperSize;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The drawing's Scanner action: the wizard scans the whole page from the WIA device (the stand-in
 * scanner) and the image becomes a bitmap of the drawing, scaled to its resolution.
 */
public class ScannerWizardTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void scannedPageBecomesABitmapOfTheDrawing() throws Exception {
		new OptionsCache(new File(folder.getRoot(), "options.xml").getPath(), false);
		Document doc = Document.fromMarkup("<document><section><drawing/></section></document>");
		final Drawing drawing = doc.getRootSection().getFirstGrandchildOfType(Drawing.class);
		final DrawingView drawingView = (DrawingView) ContentElement.locateView(drawing,
				doc.createView(RichView.getDefaultStyleChain().createStyles(RichView.StyleCategory.DISPLAY.getName())));
		Thread action = new Thread(() -> drawingView.getImageFromImagingDevice(new RichView()));
		action.start();
		ScannerWizard wizard = null;
		for (int i = 0; i < 100 && wizard == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof ScannerWizard && w.isShowing())
					wizard = (ScannerWizard) w;
		}
		final ScannerWizard dialog = wizard;
		SwingUtilities.invokeAndWait(() -> {
			// the device, paper and orientation choices
			all(dialog.getContentPane(), JComboBox.class).get(1).setSelectedItem(PaperSize.Letter);
			all(dialog.getContentPane(), JSpinner.class).get(0).setValue(100);
			dialog.getRootPane().getDefaultButton().doClick();
		});
		action.join(10000);
		for (int i = 0; i < 100 && drawing.getFirstGrandchildOfType(BitmapBox.class) == null; i++)
			Thread.sleep(100);
		BitmapBox box = drawing.getFirstGrandchildOfType(BitmapBox.class);
		// 8.5 by 11 inches at 100 dpi, less the 1/36 inch margin of 3 pixels
		BufferedImage image = box.getImage().getImage();
		assertEquals(847, image.getWidth());
		assertEquals(1097, image.getHeight());
		assertEquals(0.75, box.getScaleX(), 1e-9);
		// the stand-in scanner's page has red x, green y and blue 255 - x, read in that order
		assertEquals(new Color(100, 10, 155).getRGB(), image.getRGB(100, 10));
	}
}
