package net.ralvazo.jdc.serverSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HexFormat;
import java.util.zip.DeflaterOutputStream;

import net.ralvazo.jdc.animTool.AnimationToolTest;

import org.jallerex.richDoc.drawing.model.Animation;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.DrawingBox;
import org.jallerex.richDoc.io.export.swf.EnvelopeCalculator;
import org.jallerex.richDoc.io.export.swf.SwfGraphics;
import org.jallerex.richDoc.io.export.swf.SwfWriter;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.geom.geom2d.CanonicalConnector;
import org.jallerex.utils.geom.geom2d.CompoundShape;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.xml.XmlBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Server-side animation, run as the server runs it: a directory with the deflated, Base64
 * animation and the simulation output becomes data.swf with its size in w and h.
 */
public class CreateAnimationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void writesFlashMovieAndItsSize() throws Exception {
		File dir = tmp.getRoot();
		AnimationToolTest.writeOutput(new File(dir, "data.prb"));
		Section section = Section.createNewSection();
		Document document = Document.createNew(section);
		Drawing drawing = Drawing.createNew();
		DrawingBox box = DrawingBox.createNew((String) null);
		box.setSize(new Size(4, 2));
		box.setUserID("b");
		drawing.addChild(box);
		section.addChild(drawing);
		drawing.getAnimation().getRules().add(new Animation.AnimationRule("b.x = ralvazo.x[time]"));
		XmlBuffer writer = new XmlBuffer();
		document.save(new WriteXmlContext(writer));
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
			out.write(writer.toString().getBytes(StandardCharsets.UTF_8));
		}
		Files.write(new File(dir, "data.anim.def").toPath(), Base64.getEncoder().encode(deflated.toByteArray()));

		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), CreateAnimation.class.getName(), dir.getPath())
				.redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(output, 0, p.waitFor());

		// 2 s of output at 30 frames a second, and the frame of the start button
		assertEquals(61, AnimationToolTest.swfFrames(new File(dir, "data.swf")));
		// the box and the picture are wider than high
		int w = Integer.parseInt(Files.readString(new File(dir, "w").toPath()));
		int h = Integer.parseInt(Files.readString(new File(dir, "h").toPath()));
		assertTrue(w + "x" + h, w > h && h > 0);
	}

	/** One shape, gathered as a button's is: a gradient fill and a translucent outline, which need DefineShape3. */
	@Test
	public void gradientBesideATranslucentLineKeepsItsAlpha() throws Exception {
		File file = tmp.newFile("shape.swf");
		SwfWriter writer = new SwfWriter(file);
		SwfGraphics g = writer.createGraphics();
		g.startShape();
		g.setPaint(new GradientPaint(0, 0, new Color(1, 2, 3), 10, 0, new Color(4, 5, 6)));
		g.fill(new Rectangle2D.Double(0, 0, 10, 10));
		g.setColor(new Color(0, 0, 0, 128));
		g.draw(new Rectangle2D.Double(0, 0, 10, 10));
		g.endShape(true);
		writer.finalize(new Rectangle(0, 0, 10, 10));
		// two records, ratio 0 and 255, each with its colour as red, green, blue and alpha
		assertTrue(HexFormat.of().formatHex(Files.readAllBytes(file.toPath())).contains("0200010203ffff040506ff"));
	}

	/** The first rectangle overlaps the third, the third the second: one envelope round all three. */
	@Test
	public void chainOfOverlappingShapesHasOneEnvelope() {
		CompoundShape envelope = new EnvelopeCalculator(new CanonicalConnector[] { rectangle(0, 0), rectangle(6, 0), rectangle(3, 1) })
				.calculate();
		assertEquals(1, envelope.size());
		assertEquals(10, envelope.getBoundingRect(false).getWidth(), 1e-9);
	}

	/** A 4 by 2 rectangle's outline, open at its left side. */
	private static CanonicalConnector rectangle(double x, double y) {
		Point a = new Point(x, y), b = new Point(x + 4, y), c = new Point(x + 4, y + 2), d = new Point(x, y + 2);
		return new CanonicalConnector(new Line(a, b), new Line(b, c), new Line(c, d));
	}
}
