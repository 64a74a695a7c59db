package org.jallerex.richDoc.drawing.view;

import static org.jallerex.richDoc.ComponentSearch.find;
import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.BitmapBox;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.model.Document;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.junit.Test;

/**
 * The bitmap context menu: Edit Bitmap clears a dragged rectangle with Delete, also one dragged
 * from the image's border, Remove Background whitens the pixels above the intensity threshold.
 */
public class RasterImageEditorTest {
	private static final int BLACK = 0xff000000, GRAY = 0xff808080, WHITE = 0xffffffff;

	private static BitmapBox box() {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				image.setRGB(x, y, x < 20 ? BLACK : GRAY);
		Document doc = Document.fromMarkup("<document><section><drawing/></section></document>");
		BitmapBox box = BitmapBox.createNew(image);
		doc.getRootSection().getFirstGrandchildOfType(Drawing.class).addChild(box);
		return box;
	}

	private static int rgb(BitmapBox box, int x, int y) {
		return box.getImage().getImage().getRGB(x, y);
	}

	private static void mouse(Component c, int id, int x, int y) {
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0,
				x, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void deleteClearsTheDraggedRectangle() throws Exception {
		final BitmapBox box = box();
		final RasterImageEditor editor = new RasterImageEditor(BitmapUtils.argbCopy(box.getImage().getImage()));
		final JFrame frame = new JFrame();
		final Component canvas = find(editor, JViewport.class).getView();
		SwingUtilities.invokeAndWait(() -> {
			frame.getContentPane().add(editor);
			frame.pack();
			frame.setVisible(true);
			mouse(canvas, MouseEvent.MOUSE_PRESSED, 5, 5);
			mouse(canvas, MouseEvent.MOUSE_DRAGGED, 30, 10);
			mouse(canvas, MouseEvent.MOUSE_RELEASED, 30, 10);
		});
		for (int i = 0; i < 50 && !canvas.isFocusOwner(); i++)
			Thread.sleep(100);
		final Runnable delete = () -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
		SwingUtilities.invokeAndWait(delete);
		// With no rectangle left, a drag from the top border of the image moves that edge.
		SwingUtilities.invokeAndWait(() -> {
			mouse(canvas, MouseEvent.MOUSE_PRESSED, 20, 1);
			mouse(canvas, MouseEvent.MOUSE_DRAGGED, 20, 25);
			mouse(canvas, MouseEvent.MOUSE_RELEASED, 20, 25);
			delete.run();
		});
		frame.dispose();
		box.modifyBitmap("Edit Bitmap", value -> editor.getImage());
		assertEquals(WHITE, rgb(box, 5, 5));
		assertEquals(WHITE, rgb(box, 29, 9));
		assertEquals(BLACK, rgb(box, 4, 5));
		assertEquals(GRAY, rgb(box, 30, 10));
		assertEquals(WHITE, rgb(box, 0, 25));
		assertEquals(BLACK, rgb(box, 0, 24));
	}

	@Test
	public void removeBackgroundWhitensBrightPixels() throws Exception {
		final BitmapBox box = box();
		Thread thread = new Thread(() -> box.removeBackground(new RichView()));
		thread.start();
		JDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "Remove Background".equals(((JDialog) w).getTitle()))
					dialog = (JDialog) w;
		}
		final JDialog ok = dialog;
		SwingUtilities.invokeAndWait(() -> ok.getRootPane().getDefaultButton().doClick());
		thread.join(10000);
		assertEquals(BLACK, rgb(box, 0, 0));
		assertEquals(WHITE, rgb(box, 39, 29));
	}
}
