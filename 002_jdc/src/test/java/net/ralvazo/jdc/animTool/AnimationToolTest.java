package net.ralvazo.jdc.animTool;

import static net.ralvazo.jdc.TestModels.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.jallerex.richDoc.drawing.model.Animation;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.DrawingBox;
import org.jallerex.richDoc.drawing.model.DrawingShape;
import org.jallerex.richDoc.drawing.model.Link;
import org.jallerex.utils.lang.OptionsCache;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Animation Tool over a simulation output whose x runs -1, 3, 1 at 0, 1 and 2 s: a rule
 * moves the placeholder drawing's box by x; saved, opened again, animated and exported.
 */
public class AnimationToolTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void options() {
		new OptionsCache(new File(home.getRoot(), ".options.xml").getPath(), false);
	}

	/**
	 * Writes the <model>.o beside the model file.
	 */
	public static void writeOutput(File model) throws IOException {
		Files.write(new File(model.getParentFile(), model.getName().replaceAll("\\.\\w+$", "") + ".o").toPath(),
				("# Transient analysis\nPendulum\n  1 ... time [s] time\n  2 ... x [m] position\n"
						+ "      time      x\n  0.0    -1.0\n  1.0     3.0\n  2.0     1.0\nMAX      3.0\n")
						.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The frame count from the header of an uncompressed SWF file.
	 */
	public static int swfFrames(File file) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		assertEquals("FWS", new String(data, 0, 3, StandardCharsets.US_ASCII));
		int rect = (5 + 4 * ((data[8] & 0xff) >> 3) + 7) / 8;
		return (data[8 + rect + 2] & 0xff) | (data[8 + rect + 3] & 0xff) << 8;
	}

	/**
	 * Clicks OK in the next dialog shown, from another thread, while the caller blocks in it.
	 */
	public static void answerOk() {
		List<Window> shown = new ArrayList<Window>();
		for (Window w : Window.getWindows())
			if (w.isShowing())
				shown.add(w);
		new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(50);
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing() && !shown.contains(w))
							for (AbstractButton b : find((JDialog) w, AbstractButton.class))
								if ("OK".equals(b.getText())) {
									// an option pane resets its answer once it is shown: click until it closes
									while (w.isShowing()) {
										Thread.sleep(300);
										SwingUtilities.invokeLater(b::doClick);
									}
									return;
								}
				}
			} catch (InterruptedException e) {
			}
		}).start();
	}


	private static AnimToolFrame open(File input) throws Exception {
		AnimToolFrame[] frame = new AnimToolFrame[1];
		SwingUtilities.invokeAndWait(() -> frame[0] = new AnimToolFrame(input, false));
		// the value provider is added after the constructor, on the event thread
		SwingUtilities.invokeAndWait(() -> {
		});
		return frame[0];
	}

	private static DrawingBox box(AnimToolFrame frame) {
		return (DrawingBox) frame.getAnimation().getDrawing().getContentElementById("b");
	}

	/**
	 * The placeholder drawing with box b and its rule, saved as model.anim.
	 */
	private File saveAnimation() throws Exception {
		File input = new File(tmp.getRoot(), "model.prb");
		writeOutput(input);
		AnimToolFrame frame = open(input);
		SwingUtilities.invokeAndWait(() -> {
			Drawing drawing = frame.getAnimation().getDrawing();
			((DrawingBox) drawing.getChild(1)).setUserID("b");
			drawing.getAnimation().getRules().add(new Animation.AnimationRule("b.x = ralvazo.x[time]"));
			frame.save();
			frame.dispose();
		});
		// closing saves again
		SwingUtilities.invokeAndWait(() -> {
		});
		return input;
	}

	@Test(timeout = 60000)
	public void savedRuleMovesTheBoxByTheOutput() throws Exception {
		File input = saveAnimation();
		assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "model.anim").toPath()), StandardCharsets.UTF_8)
				.contains("<rule>b.x = ralvazo.x[time]</rule>"));

		AnimToolFrame frame = open(input);
		double[] x = { -1 };
		SwingUtilities.invokeAndWait(() -> {
			// opening shows time 0
			assertEquals(-1.0, (Double) box(frame).getValue("x"), 1e-9);
			frame.getAnimation().update(1000);
			assertEquals(3.0, (Double) box(frame).getValue("x"), 1e-9);
			frame.getAnimation().update(0);
			frame.setVisible(true);
			frame.toggleAnimate();
		});
		while (x[0] <= -1.0) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> x[0] = (Double) box(frame).getValue("x"));
		}
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	/**
	 * Rules that read the end of a link and of a line and write it back one higher, on the
	 * placeholder drawing whose y axis points up: both ends, at (1, 1) below the x axis, move up
	 * onto it.
	 */
	@Test(timeout = 60000)
	public void rulesReadAndWriteLineEndsInTheDrawingsUnits() throws Exception {
		File input = new File(tmp.getRoot(), "model.prb");
		writeOutput(input);
		AnimToolFrame frame = open(input);
		SwingUtilities.invokeAndWait(() -> {
			Drawing drawing = frame.getAnimation().getDrawing();
			Link link = Link.createNew();
			link.setUserID("l");
			drawing.addChild(link);
			DrawingShape line = DrawingShape.createNew();
			line.setUserID("s");
			drawing.addChild(line);
			drawing.getAnimation().getRules().add(new Animation.AnimationRule("l.y2 = l.y2 + 1"));
			drawing.getAnimation().getRules().add(new Animation.AnimationRule("s.y2 = s.y2 + 1"));
			assertEquals(-1.0, (Double) link.getValue("y2"), 1e-9);
			frame.getAnimation().update(0);
			assertEquals(0.0, link.getTo().getY(), 1e-9);
			assertEquals(0.0, line.getLastPoint().getY(), 1e-9);
			frame.dispose();
		});
	}

	@Test(timeout = 60000)
	public void startsWithoutFileOnThePlaceholderDrawing() throws Exception {
		// a main window, not closed: closing it would end the JVM
		SwingUtilities.invokeAndWait(() -> {
			AnimToolFrame frame = new AnimToolFrame(new String[0]);
			assertTrue(frame.isEditMode());
			assertEquals(2, frame.getAnimation().getDrawing().getChildCount());
		});
	}

	@Test(timeout = 120000)
	public void exportsToFlashForTheOutputsDuration() throws Exception {
		AnimToolFrame frame = open(saveAnimation());
		answerOk();
		SwingUtilities.invokeAndWait(() -> {
			frame.exportToSwf();
			frame.dispose();
		});
		// 2 s at 30 frames a second, and the frame of the start button
		assertEquals(61, swfFrames(new File(tmp.getRoot(), "model.swf")));
	}

	@Test(timeout = 120000)
	public void pdfExporterMainWritesOnePagePerFrame() throws Exception {
		saveAnimation();
		answerOk();
		// the pages are made in the temporary folder
		String tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.newFolder().getPath());
		try {
			PdfAnimationExporter.main(new String[] { new File(tmp.getRoot(), "model.anim").getPath() });
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}
		try (ZipFile zip = new ZipFile(new File(tmp.getRoot(), "model.zip"))) {
			// 2 s at the profile's 25 frames a second
			assertEquals(50, zip.size());
			ZipEntry last = zip.getEntry("01.96.pdf");
			assertEquals("%PDF", new String(zip.getInputStream(last).readNBytes(4), StandardCharsets.US_ASCII));
		}
	}
}
