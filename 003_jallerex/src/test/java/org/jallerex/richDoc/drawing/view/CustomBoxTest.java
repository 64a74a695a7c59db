package org.jallerex.richDoc.drawing.view;

import static org.jallerex.richDoc.ComponentSearch.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.SystemTemporaryFolder;
import org.jallerex.richDoc.drawing.model.CustomBox;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.swing.RichViewEditor;
import org.jallerex.richDoc.swing.RichViewRendererBase;
import org.jallerex.utils.geom.geom2d.Size;
import org.junit.Rule;
import org.junit.Test;

/**
 * A custom box's Properties: the code typed in the dialog is compiled in-process on OK and the
 * box draws through the compiled class; Cancel keeps the box's source and class.
 */
public class CustomBoxTest {
	/** The compiler's files go to the temporary directory of the system. */
	@Rule
	public SystemTemporaryFolder folder = new SystemTemporaryFolder();

	@Test
	public void typedCodeIsCompiledAndDraws() throws Exception {
		final Document doc = Document.fromMarkup("<document><section><drawing/></section></document>");
		final CustomBox box = new CustomBox();
		box.setSize(new Size(40, 20));
		doc.getRootSection().getFirstGrandchildOfType(Drawing.class).addChild(box);
		final RichView view = new RichView();
		final JFrame frame = new JFrame();
		final AbstractButton[] properties = new AbstractButton[1];
		SwingUtilities.invokeAndWait(() -> {
			view.setDocument(doc);
			frame.getContentPane().add(view);
			frame.setSize(400, 300);
			frame.setVisible(true);
			CustomBoxView boxView = (CustomBoxView) view.locateView(box);
			view.setSelectedElements(boxView);
			JToolBar toolbar = boxView.getToolbars(view.createActionContext(), new JToolBar[1])[0];
			properties[0] = (AbstractButton) toolbar.getComponent(toolbar.getComponentCount() - 1);
		});
		// Cancel leaves the box without code, whatever the background compiler made of the edit.
		editCode(properties[0], "setColor(blue); fill(rect(0, 0, width, height));", false);
		assertEquals("// put your script here", box.getCustomSource());
		assertNull(box.getCustomClass());
		final String source = "setColor(red); fill(rect(0, 0, width / 2, height));";
		editCode(properties[0], source, true);
		for (int i = 0; i < 200 && !source.equals(box.getCustomSource()); i++)
			Thread.sleep(100);
		assertEquals(source, box.getCustomSource());
		CustomBoxCodeBase drawer = box.getCustomClass().getDeclaredConstructor().newInstance();
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		drawer.setGraphics(image.createGraphics());
		drawer.draw(40, 20);
		assertEquals(Color.RED.getRGB(), image.getRGB(5, 10));
		assertEquals(Color.BLACK.getRGB(), image.getRGB(35, 10));
		frame.dispose();
	}

	/**
	 * Opens the code dialog with the Properties button, puts in the source once the box's code is
	 * compiled, and closes the dialog with OK or Cancel, after which its compiler stops.
	 */
	private static void editCode(AbstractButton properties, String source, boolean ok) throws Exception {
		SwingUtilities.invokeLater(() -> properties.doClick());
		JDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "Custom Box Code".equals(((JDialog) w).getTitle()))
					dialog = (JDialog) w;
		}
		final JDialog code = dialog;
		// the first compilation, of the box's initial code, is shown in green when done
		RichViewRendererBase errors = null;
		for (RichViewRendererBase pane : all(code.getContentPane(), RichViewRendererBase.class))
			if (!(pane instanceof RichViewEditor))
				errors = pane;
		for (int i = 0; i < 200 && !errors.getBackground().equals(new Color(240, 255, 240)); i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> {
			RichViewEditor editor = all(code.getContentPane(), RichViewEditor.class).get(0);
			Paragraph para = (Paragraph) editor.getDocument().getRootSection().getChild(0);
			para.removeAllChildren();
			para.parsePreformated(source, null, false);
			for (JButton b : all(code.getContentPane(), JButton.class))
				if ((ok ? "OK" : "Cancel").equals(b.getText()))
					b.doClick();
		});
		for (Thread t : Thread.getAllStackTraces().keySet())
			if ("Custom Box Compiler".equals(t.getName()))
				t.join(30000);
	}
}
