package org.jallerex.richDoc.drawing.sshape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.DrawingBox;
import org.jallerex.richDoc.drawing.model.DrawingShape;
import org.jallerex.richDoc.drawing.model.Link;
import org.jallerex.richDoc.drawing.model.enm.ShapePointType;
import org.jallerex.richDoc.drawing.view.DrawingShapeView;
import org.jallerex.richDoc.drawing.view.DrawingView;
import org.jallerex.richDoc.drawing.view.IManipulationPoint;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.swing.MySwingUtils;
import org.junit.Test;

/**
 * Drawings in a document, shown in a rich view: shapes reshaped through their handles, and boxes
 * laid out along their links.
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

	/**
	 * Two curve segments drawn as the editor draws them, with no handles of their own, meeting at a
	 * straight point: dragging the second one's handle turns the first one's to the opposite side,
	 * one unit long as its default handle.
	 */
	@Test
	public void draggingAHandleAtAStraightPointTurnsTheOtherHandle() {
		Document doc = Document.fromMarkup("<document><section><drawing/></section></document>");
		DrawingShape curve = DrawingShape.createNew();
		curve.removeAllElements();
		curve.addElement(DrawingShape.DrawingShapeType.bezier.createNew(curve, new Line(0, 0, 3, 0)));
		curve.addElement(DrawingShape.DrawingShapeType.bezier.createNew(curve, new Line(3, 0, 6, 0)));
		doc.getRootSection().getFirstGrandchildOfType(Drawing.class).addChild(curve);
		curve.setPointType(1, ShapePointType.straight);
		RichView view = new RichView();
		view.setDocument(doc);
		// each segment gives its two handles and its end point
		IManipulationPoint[] points = ((DrawingShapeView) view.locateView(curve)).getManipulationPoints();
		points[3].dragStarted();
		points[3].setLocation(new Point(3, 2), false, false, null, null);
		points[3].dragFinished();
		assertEquals(3, points[1].getLocation().getX(), 1e-9);
		assertEquals(-1, points[1].getLocation().getY(), 1e-9);
	}

	/**
	 * An auto-laid-out box whose child links back to it and to itself: the layout leaves both
	 * links out, ends, and puts the child below the root.
	 */
	@Test(timeout = 30000)
	public void autoLayoutEndsOnLinksBackToTheRootAndToTheSameBox() {
		Document doc = Document.fromMarkup("<document><section><drawing/></section></document>");
		Drawing drawing = doc.getRootSection().getFirstGrandchildOfType(Drawing.class);
		DrawingBox root = DrawingBox.createNew("root");
		DrawingBox child = DrawingBox.createNew("child");
		drawing.addChild(root);
		drawing.addChild(child);
		drawing.addChild(Link.createNew(root, child));
		drawing.addChild(Link.createNew(child, root));
		drawing.addChild(Link.createNew(child, child));
		root.setAutoLayout(true);
		RichView view = new RichView();
		view.setDocument(doc);
		((DrawingView) view.locateView(drawing))
				.measure(new DrawContext(MySwingUtils.createCompatibleGraphics(), null, view, null, null, false, true));
		assertTrue(child.getAnchorPoint().getY() > root.getAnchorPoint().getY());
	}
}
