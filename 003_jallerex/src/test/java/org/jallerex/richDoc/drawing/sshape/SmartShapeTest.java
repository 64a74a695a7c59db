package org.jallerex.richDoc.drawing.sshape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.view.IManipulationPoint;
import org.jallerex.richDoc.model.Document;
import org.jallerex.utils.geom.geom2d.Point;
import org.junit.Test;

/**
 * An arm shape in a document, shown in a rich view and reshaped through its handles.
 */
public class SmartShapeTest {
	@Test
	public void draggingTheHintSetsTheArmWidth() {
		Document doc = Document.fromMarkup("<document><section><drawing>"
				+ "<smartShape shape=\"org.jallerex.richDoc.drawing.sshape.mech.ArmShape\">"
				+ "<param name=\"d\" value=\"1\"/><param name=\"p1\" value=\"0 0\"/><param name=\"p2\" value=\"10 0\"/>"
				+ "</smartShape></drawing></section></document>");
		RichView view = new RichView();
		view.setDocument(doc);
		SmartShape arm = (SmartShape) doc.getRootSection().getFirstGrandchildOfType(Drawing.class).getChild(0);
		IManipulationPoint[] points = ((SmartShapeView) view.locateView(arm)).getManipulationPoints();
		// the two points p1 and p2, then the hint, which stands at distance d across the arm
		assertEquals(3, points.length);
		IManipulationPoint hint = points[2];
		assertEquals(1, hint.getLocation().getY(), 1e-9);

		hint.dragStarted();
		hint.setLocation(new Point(3, 2.5), false, false, null, null);
		hint.dragFinished();
		assertEquals(2.5, arm.getNumber("d"), 1e-9);
		assertTrue(arm.getShape().getBoundingRect(false).getHeight() > 4.9);
		assertTrue(arm.getAsMarkup().contains("<param name=\"d\" value=\"2.5\""));

		doc.undo();
		assertEquals(1, arm.getNumber("d"), 1e-9);
	}
}
