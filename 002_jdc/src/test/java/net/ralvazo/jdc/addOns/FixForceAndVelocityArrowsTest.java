/*
 * Saves an animation file holding one drawing, two boxes joined by a plain link, into the shared
 * problem root. It then runs the arrow-fixing add-on and loads the file back to check that the
 * link's class is now force.
 */
package net.ralvazo.jdc.addOns;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.ralvazo.jdc.TestModels;

import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.DrawingBox;
import org.jallerex.richDoc.drawing.model.Link;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.xml.XmlWriter;
import org.junit.Test;

/**
 * The add-on that turns the plain arrows of the problem root's animations into force arrows.
 */
public class FixForceAndVelocityArrowsTest {
	@Test(timeout = 60000)
	public void plainArrowsBecomeForces() throws Exception {
		// Builds the shared application folder on first use; before that the static folder is null
		// and getProblemRoot would resolve against the working directory.
		TestModels.get();
		Section section = Section.createNewSection();
		Document document = Document.createNew(section);
		Drawing drawing = Drawing.createNew();
		DrawingBox from = DrawingBox.createNew("mass"), to = DrawingBox.createNew("wall");
		drawing.addChild(from);
		drawing.addChild(to);
		drawing.addChild(Link.createNew(from, to));
		section.addChild(drawing);
		File anim = new File(TestModels.getProblemRoot(), "spring.anim");
		XmlWriter writer = XmlWriter.createWriter(anim);
		document.save(new WriteXmlContext(writer));
		// Closing the writer flushes the XML to disk before the add-on reads the file.
		writer.close();

		// the add-on keeps the old files in a backup zip in the working directory
		List<String> before = Arrays.asList(new File(".").list());
		try {
			new FixForceAndVelocityArrows().run();
		} finally {
			// Only backup zips that appeared during this run are deleted, so files already in the
			// working directory are left alone.
			for (File f : new File(".").listFiles())
				if (!before.contains(f.getName()) && f.getName().startsWith("examplesBackup"))
					f.delete();
		}
		// Reloads from disk, so the check sees what the add-on wrote rather than the document
		// built above.
		Drawing fixed = Document.load(new DocumentBuildContext(anim)).getRootSection().getFirstGrandchildOfType(Drawing.class);
		assertEquals("force", fixed.getFirstGrandchildOfType(Link.class).getClazz());
		// Removes the file so that later tests over the shared problem root do not meet it.
		anim.delete();
	}
}
