/*
 * Renders, hit-tests and edits a drawing shape made of a start point followed by a chain of
 * segment elements, where each element ends at its getNext() point. Drawing, hit testing, bounds
 * and the manipulation-point list all walk the elements in order, carrying the previous end point
 * as the start of the next element. The selectedManipPoint field is shared between
 * manipPointClicked and getManipulationPoints, which must number the points the same way. The
 * context menu and toolbar controllers build on a lazily created Actions instance. DrawingTool
 * creates a new shape by dragging, while AddElementTool appends segments to an existing shape: a
 * click adds a zero-length segment, a drag moves the end of the last segment, and finishing the
 * drag records an undo step.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.DrawingShape;
import org.jallerex.richDoc.drawing.model.DrawingShape.ArcShape;
import org.jallerex.richDoc.drawing.model.DrawingShape.DrawingShapeType;
import org.jallerex.richDoc.drawing.model.DrawingShape.IShapeElement;
import org.jallerex.richDoc.drawing.model.DrawingShape.LineShape;
import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.drawing.model.enm.ShapePointType;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.awt.ArrowStyle;
import org.jallerex.utils.geom.geom2d.CompoundConnector;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.ArrowSpec;
import org.jallerex.utils.swing.CheckboxMenuItem;
import org.jallerex.utils.swing.DropDownButton;
import org.jallerex.utils.swing.GrUtils;
import org.jallerex.utils.swing.MenuTitle;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.ToolbarButton;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;
import org.jallerex.utils.swing.undo.UndoRecord;

public class DrawingShapeView extends DrawingElementView {

    /**
     * Position in the array built by getManipulationPoints of the highlighted point, or null when
     * none is highlighted; the start point's position is the count of all element points.
     */
    private Integer selectedManipPoint;

    public DrawingShapeView(IContentElement contentElement,
            ICompoundViewElement parent, IStyles styles) {
        super(contentElement, parent, styles);
    }

    public boolean isFilled(IMeasureContext context) {
        return Boolean.TRUE.equals(getStyleValue("filled", context));
    }

    @Override
    public void manipPointClicked(IManipulationPoint manipPoint, ActionContext context) {
        IManipulationPoint[] points = getManipulationPoints();
        int i = 0;
        Point location = manipPoint.getLocation();
        for (IManipulationPoint p : points) {
            if (p.getLocation().equals(location)) {
                break;
            }
            i++;
        }

        // i reaches points.length only when the loop finished without a match, which clears the
        // highlight; for example, with 3 points and a match on the second, i stops at 1.
        if (i == points.length) {
            selectedManipPoint = null;
        } else {
            selectedManipPoint = i;
        }
        // The content is invalidated so the newly highlighted point is redrawn.
        invalidateContent(context, false);
    }

    @Override
    public void draw(Point location, DrawContext context)
    {
        if (!isVisible(context)) {
            return;
        }
        double scale = getScale();
        CompoundConnector connector = getModel().getConnector();
        // Without a connector no arrows can be drawn, so the plain outline is used further down.
        if (connector != null) {
            connector = connector.scale(scale).move(location);
        }
        IShape2D shape = getModel().getShape().scale(scale).move(location);
        Graphics2D g = context.getGraphics();
        Stroke oldStroke = g.getStroke();
        boolean isSelected = isSelected(context);
        if (isSelected) {
            g.setColor(Color.BLACK);
            g.setStroke(new BasicStroke(0.5f));
            Point current = getModel().getStart();
            // Each element draws its guide from the end point of the element before it, starting
            // from the model's start point.
            for (IShapeElement e : getModel().getElements()) {
                e.drawControlPointsGuide(g, current, scale, location);
                current = e.getNext();
            }
        }
        BasicStroke stroke = createStroke(scale, "lineWidth", context);
        g.setStroke(stroke);
        // The arrow size style defaults to 1 and is multiplied by the scale, so with scale 2 and
        // no style value the size is 2.
        float arrowSize = (float) (scale * getSafeFloatStyleValue("arrowSize", context, 1f));

        if (isFilled(context)) {
            fillBackground(context, shape.toAwt());
        }
        if (isSelected) {
            // Selected strokes wider than 10 get the transparent selection colour instead of the
            // opaque one.
            g.setColor(
                    stroke.getLineWidth() > 10
                            ? SELECTED_COLOR_TRANSPARENT
                            : SELECTED_COLOR);
        } else {
            g.setColor(getForeColor(context));
        }
        ArrowSpec start = getArrowSpec(arrowSize, "Start");
        ArrowSpec end = getArrowSpec(arrowSize, "End");
        Object h = null;
        boolean accurate = Boolean.TRUE.equals(getStyleValue("accurate", context));
        // With the "accurate" style, stroke control is switched to pure; the previous hint is kept
        // in h so it can be put back after drawing.
        if (accurate) {
            h = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        }
        // The outline is skipped only when the line width is 0 and the view is not selected.
        if (isSelected || stroke.getLineWidth() > 0) {
            // Arrows are drawn through the connector only when at least one end has an arrow style
            // and a connector exists; otherwise the plain outline is drawn.
            if ((start.getStyle() == ArrowStyle.none && end.getStyle() == ArrowStyle.none) || connector == null) {
                g.draw(shape.toAwt());
            } else {
                GrUtils.drawArrow(g, connector, start, end);
            }
        }
        if (accurate) {
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, h);
        }
        // Only the stroke is put back here; the colour set above stays on the graphics context.
        g.setStroke(oldStroke);
    }

    @Override
    public IManipulationPoint[] getManipulationPoints()
    {
        ArrayList<IManipulationPoint> list = new ArrayList<>();
        int segmentIndex = 0;
        int pointIndex = 0;
        Point current = getModel().getStart();
        final DrawingShape model = getModel();
        for (IShapeElement element : getModel().getElements()) {
            IManipulationPoint[] points = element.getManipulationPoints(current, segmentIndex);
            for (IManipulationPoint p : points) {
                list.add(
                        selectedManipPoint != null && selectedManipPoint == pointIndex
                                ? new ManipulationPointDecorator(p, true)
                                : p
                );
                // pointIndex counts only element points, so after the loop it equals the start
                // point's position in the list.
                pointIndex++;
            }
            segmentIndex++;
            current = element.getNext();
        }
        // The count is copied into a final local so the anonymous start point can compare against
        // it in isSelected.
        final int size = pointIndex;
        // add start point
        list.add(new ManipulationPoint(getModel(),
                IManipulationPoint.PointType.START,
                model.getPointType(0).getTransformer()
        )
        {

            // Start location saved when a drag begins, so the undo record can restore it.
            private Point oldStart;

            @Override
            public Point getLocation()
            {
                return DrawingShapeView.this.getModel().getStart();
            }

            @Override
            public void setLocation(Point location, boolean smooth, boolean ctrl, SnapPoint snapPoint, DrawContext context)
            {
                // The new start is passed through Drawing.truncate with the smooth flag and the
                // snap point before it is stored.
                DrawingShapeView.this.getModel().setStart(Drawing.truncate(location, smooth, snapPoint));
            }

            @Override
            public void dragStarted()
            {
                super.dragStarted();
                oldStart = DrawingShapeView.this.getModel().getStart();
            }

            @Override
            protected UndoRecord createUndoRecord()
            {
                // The current start is taken as the new value, and the field is copied into a
                // final local, so the record keeps both values even if a later drag overwrites
                // oldStart.
                final Point newStart = DrawingShapeView.this.getModel().getStart();
                final Point oldStart = this.oldStart;
                return new AbstractUndoRecord("Move Point") {
                    @Override
                    public void undo()
                    {
                        DrawingShapeView.this.getModel().setStart(oldStart);
                        // Undo and redo fire a change after moving the start point so the model's
                        // listeners are notified.
                        DrawingShapeView.this.getModel().fireChange();
                    }

                    @Override
                    public void redo()
                    {
                        DrawingShapeView.this.getModel().setStart(newStart);
                        DrawingShapeView.this.getModel().fireChange();
                    }
                };
            }

            @Override
            public boolean isSelected()
            {
                // The start point counts as selected when the stored index equals its position
                // after all the element points.
                return selectedManipPoint != null && selectedManipPoint == size;
            }
        });
        maybeAddGradientManipPoints(list);
        return list.toArray(new IManipulationPoint[list.size()]);
    }

    @Override
    public DrawingShape getModel() {
        return (DrawingShape)super.getModel();
    }

    @Override
    public IDrawingElementView contains(Point location, IMeasureContext context) {
        boolean editable = context.isEditable();
        boolean interactive = isInteractive();
        if (!editable && !interactive) {
            return null;
        }
        Point current = getModel().getStart();
        double scale = getScale();
        Point logLocation = location.scale(1 / scale);
        if (interactive) {
            // Interactive views respond to a click anywhere inside the shape's area, not only near
            // its outline.
            return getShape().toAwt().contains(logLocation.getX(), logLocation.getY())
                    ? this
                    : null;
        }
        double logMax = 5.0 / scale;
        for (IShapeElement element : getModel().getElements()) {
            double distance = element.distance(logLocation, current);
            current = element.getNext();
            if (distance < logMax) {
                return this;
            }
        }
        // A closed shape has an implicit closing segment from the last end point back to the
        // start, which the element loop does not cover.
        if (getModel().isClosed()) {
            // A temporary line ending at the start point is measured from current, which by now
            // holds the last element's end point.
            double distance = new DrawingShape.LineShape(getModel(), getModel().getStart()).distance(logLocation, current);
            if (distance < logMax) {
                return this;
            }
        }
        return null;
    }

    @Override
    public JComponent[] getContextMenu(ActionContext context, MouseEvent event) {
        return new ContextMenuController(context, event).getContextMenu();
    }

    static class Actions extends DrawingElementView.Actions {

        /**
         * One add-segment action per shape type, stored at the type's ordinal.
         */
        private Action[] shapeActions =
                new Action[DrawingShape.DrawingShapeType.values().length];
        private Action closeAction;
        private Action filledAction;

        public Actions(ActionContext context) {
            super(context);
            for (final DrawingShapeType type : DrawingShapeType.values()) {
                final String name = type.toString();
                // Each action installs an AddElementTool of its type on the active DrawingView, so
                // later clicks append segments of that type to the active shape.
                shapeActions[type.ordinal()] = new MyAbstractAction(
                        s("addSegment", s(name)),
                        ResourceManager.getIcon("shape" + StringUtils.convertToSentenceCase(name) + "Cont.png", getClass()),
                        s("addSegmentHint", s(name))
                )
                {

                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        DrawingShapeView view = getActiveView(DrawingShapeView.class);
                        DrawingView drawingView = getActiveView(DrawingView.class);
                        AddElementTool tool = new AddElementTool(type, view, getLocale());
                        drawingView.setDrawingTool(tool);
                    }
                };
            }
            closeAction = new MyAbstractAction(
                    s("close"),
                    ResourceManager.getIcon("shapeClose.png", getClass()),
                    s("closeHint")
            )
            {

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    DrawingShapeView view = getActiveView(DrawingShapeView.class);
                    // Toggles closed on the model, then tells the rich view that the active
                    // elements changed.
                    view.getModel().setClosed(!view.getModel().isClosed());
                    Actions.this.context.getRichView().fireActiveElementsChanged();
                }
            };
            filledAction = new MyAbstractAction(
                    s("filled"),
                    ResourceManager.getIcon("shapeFilled.png", getClass()),
                    s("filledHint")
            )
            {

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    DrawingShapeView view = getActiveView(DrawingShapeView.class);
                    // The current filled state is read through the view's style lookup, and its
                    // negation is set on the model.
                    view.getModel().setFilled(!view.isFilled(context));
                    Actions.this.context.getRichView().fireActiveElementsChanged();
                }
            };
        }

        @Override
        protected Class<? extends IViewElement> getHostClass() {
            return DrawingShapeView.class;
        }

    }

    protected Line getExtensionLine()
    {
        Line line = getLastLine();
        if (line == null) {
            return null;
        }
        return new Line(line.getPoint(1.0), line.getPoint(2.0));
    }

    protected Line getLastLine() {
        // The line joins the last two end points and ignores any curvature of the segment; with a
        // single element, it starts at the model's start point.
        List<IShapeElement> elements = getModel().getElements();
        if (elements.size() == 0) {
            return null;
        }
        return new Line(
                elements.size() == 1
                        ? getModel().getStart()
                        : elements.get(elements.size() - 2).getNext(),
                elements.get(elements.size() - 1).getNext()
        );
    }

    private class ContextMenuController
            extends DrawingElementView.ContextMenuController {

        /**
         * Created on first use by getActions, since the menu and its items share one instance.
         */
        Actions actions;

        private MouseEvent event;

        /**
         * Found once per menu in createMenu; the insert action reads this field when it runs,
         * while the point-type action copies it into a final local for its undo record.
         */
        private int selectedPointIndex;

        public ContextMenuController(ActionContext context, MouseEvent event) {
            super(context);
            this.event = event;
        }

        @Override
        protected Actions getActions() {
            if (actions == null) {
                actions = new Actions(context);
            }
            return actions;
        }

        @Override
        protected void createMenu()
        {
            super.createMenu();
            menu.add(new JSeparator());
            menu.add(new MenuTitle(s("shape"), getModel().getIcon()));
            selectedPointIndex = getSelectedPointIndex();
            if (selectedPointIndex != -1) {
                for (ShapePointType type : ShapePointType.values()) {
                    JRadioButtonMenuItem item =
                            new JRadioButtonMenuItem(new AbstractAction(type.toString(), type.getIcon())
                            {

                                @Override
                                public void actionPerformed(ActionEvent e)
                                {
                                    // The old type is read before the change so the undo record
                                    // can restore it.
                                    final ShapePointType oldType = getModel().getPointType(selectedPointIndex);
                                    getModel().setPointType(selectedPointIndex, type);
                                    final int currentPointIndex = selectedPointIndex;
                                    getModel().getDocument().addUndoRecord(new AbstractUndoRecord("Set Point Type") {

                                        @Override
                                        public void undo()
                                        {
                                            getModel().setPointType(currentPointIndex, oldType);
                                        }

                                        @Override
                                        public void redo()
                                        {
                                            getModel().setPointType(currentPointIndex, type);
                                        }
                                    });
                                }
                            });
                    menu.add(item);
                    // The radio item for the point's current type is marked after it is added to
                    // the menu.
                    item.setSelected(type == getModel().getPointType(selectedPointIndex));
                }
                JMenu insert = new JMenu("Insert");
                menu.add(insert);
                insert.add(new JMenuItem(new MyAbstractAction("Line Shape", ResourceManager.getIcon("shapeLine.png", DrawingView.class))
                {

                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        DrawingShape shape = getModel();
                        // The new line segment is inserted at the selected point's index, ending
                        // 0.1 units right and down from that point, with the automatic point type.
                        shape.addElement(
                                selectedPointIndex,
                                new LineShape(
                                        shape,
                                        shape.getPoint(selectedPointIndex).plus(.1, .1)),
                                ShapePointType.auto);
                    }
                }));
            }
            // This menu never removes the last remaining segment, and the nearest-segment search
            // needs the mouse event, so both conditions are required.
            if (event != null && getModel().getElements().size() > 1) {
                menu.add(new JMenuItem(new AbstractAction(s("deleteSegment"), new Icon() {

                    @Override
                    public void paintIcon(Component c, Graphics g, int x, int y) {
                        // The icon is built at paint time from the nearest segment's type icon
                        // with the delete icon painted 4 pixels lower.
                        Icon icon = getSelectedElement().getType().getIcon();
                        icon.paintIcon(c, g, x, y);
                        icon = ResourceManager.getIcon("delete.png", Document.class);
                        icon.paintIcon(c, g, x, y + 4);
                    }

                    @Override
                    public int getIconWidth() {
                        return 16;
                    }

                    @Override
                    public int getIconHeight() {
                        return 16;
                    }

                }) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        deleteSegment();
                    }

                }));
                // Nearest segment to the click and its position in the element list, used for the
                // radius check below.
                IShapeElement bestElement = getSelectedElement();
                final int bestIndex = getModel().getElements().indexOf(bestElement);
                // Setting a radius applies only when the segment nearest the click is an arc with a
                // segment before and after it, which every segment of a closed shape has.
                if (bestElement instanceof ArcShape && (getModel().isClosed() || bestIndex > 0
                        && bestIndex < getModel().getElements().size() - 1)) {
                    menu.add(new JMenuItem(new AbstractAction("Set to Radius") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            setToRadius(context.getRichView());
                        }

                    }));
                }
            }
            menu.add(new CheckboxMenuItem(getActions().closeAction, getModel().isClosed()));
            menu.add(new CheckboxMenuItem(getActions().filledAction, isFilled(context)));
        }

        private void deleteSegment()
        {
            final IShapeElement bestElement = getSelectedElement();
            final int index = getModel().getElements().indexOf(bestElement);
            final ShapePointType type = getModel().getPointType(index + 1);
            getModel().removeElement(index);
            getModel().getDocument().addUndoRecord(new AbstractUndoRecord("Remove Segment") {

                @Override
                public void undo() {
                    getModel().addElement(index, bestElement, type);
                }

                @Override
                public void redo() {
                    getModel().removeElement(index);
                }

            });
        }

        private void setToRadius(Component comp)
        {
            final ArcShape arcs = (ArcShape)getSelectedElement();
            final int index = getModel().getElements().indexOf(arcs);
            Point p0 = getModel().getPoint(index - 1);
            final Point p1 = getModel().getPoint(index);
            final Point p2 = getModel().getPoint(index + 1);
            final Vector t1 = getModel().getElementConnector(index - 1).getTangent(1).normalize();
            final Vector t2 = getModel().getElementConnector(index + 1).getTangent(0).normalize().neg();
            final Vector r1 = t1.rotate(-Math.PI / 2);
            final Vector r2 = t2.rotate(Math.PI / 2);
            final Point center = new Line(p1, p1.plus(t1.rotate(Math.PI / 2))).lineIntersection(new Line(p2, p2.plus(t2.rotate(Math.PI / 2))), true);
            double r = p1.distance(center);
            JPanel panel = new JPanel(new BorderLayout());
            final JSlider slider = new JSlider();
            int sScale = 100;
            slider.setMinimum(0);
            slider.setMaximum(400);
            slider.setValue(MathUtils.round(r * sScale));
            final JLabel label = new JLabel("");
            // The label's width is fixed to that of five characters so it keeps its size as the
            // text changes.
            label.setPreferredSize(new JLabel("xxxxx").getPreferredSize());
            panel.add(label, BorderLayout.LINE_END);

            final Point[] newPoints = new  Point[3];
            // The old points are captured before the listener first runs, because that first call
            // already changes the arc.
            final Point[] oldPoints = new Point[] {
                    arcs.getMiddlePoint(),
                    arcs.getEndPoint(),
                    getModel().getPoint(index)
            };

            ChangeListener chl = new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    // For radius = value / 100 (150 gives 1.5), lines parallel to both tangents
                    // are offset by the radius along the normals, and their intersection c lies at
                    // that distance from both tangent lines. The middle point sits at c along t1 +
                    // t2 at the same radius, and the end and start points are the feet of the
                    // perpendiculars from c on the two tangent lines.
                    double radius = slider.getValue() / 100.0;
                    final Point i1 = p1.plus(r1.scale(radius));
                    final Point i2 = p2.plus(r2.scale(radius));
                    final Point c = new Line(i1, i1.plus(t1)).lineIntersection(new Line(i2, i2.plus(t2)), true);
                    label.setText(new DecimalFormat("0.00").format(radius));
                    newPoints[0] = c.plus(t1.plus(t2).setLength(radius));
                    newPoints[1] = c.minus(r2.scale(radius));
                    newPoints[2] = c.minus(r1.scale(radius));
                    // The points are applied on every slider move, so the drawing previews each
                    // radius live.
                    setRadius(index, newPoints);
                }
            };
            slider.addChangeListener(chl);
            // Running the listener once applies the slider's starting value, which can differ from
            // the current arc because of rounding.
            chl.stateChanged(new ChangeEvent(this));

            panel.add(slider);
            // On cancel the saved points are restored and no undo record is added.
            if (!MyDialog.launchOkCancelDialog(comp, "Set Radius", panel))
            {
                setRadius(index, oldPoints);
                return;
            }
            // newPoints holds the last slider state, and the undo record swaps between that state
            // and the saved points.
            getModel().getDocument().addUndoRecord(new AbstractUndoRecord("Set to Radius") {

                @Override
                public void undo()
                {
                    setRadius(index, oldPoints);
                }

                @Override
                public void redo()
                {
                    setRadius(index, newPoints);
                }

            });
            getModel().fireChange();
        }

        private void setRadius(int index, Point[] points)
        {
            ArcShape arcs = (ArcShape)getModel().getElement(index);
            arcs.setMiddlePoint(points[0]);
            arcs.setEndPoint(points[1]);
            getModel().setPoint(index, points[2]);
            getModel().fireChange();
        }

        private int getSelectedPointIndex()
        {
            int bestIndex = -1;
            double bestDistance = Double.MAX_VALUE;
            Point logicalPoint = deviceToLogical(event.getPoint());
            double maxDist = 8 / getScale();
            int index = 0;
            Point current = getModel().getStart();
            for (IShapeElement element : getModel().getElements())
            {
                // For a closed shape the start point, index 0, is never chosen.
                if (index > 0 || !getModel().isClosed())
                {
                    double distance = current.diff(logicalPoint).length();
                    if (distance < Math.min(maxDist, bestDistance))
                    {
                        bestDistance = distance;
                        bestIndex = index;
                    }
                }
                current = element.getNext();
                index++;
            }
            // The final end point is checked after the loop; current holds it and index equals the
            // element count.
            if (current.diff(logicalPoint).length() < Math.min(maxDist, bestDistance))
            {
                return index;
            }
            return bestIndex;
        }

        private Point deviceToLogical(java.awt.Point device)
        {
            return deviceToLogical(new Point(device));
        }

        private Point deviceToLogical(Point device)
        {
            double scale = getScale();
            Point localP = device.minus(getAbsoluteBounds(getDrawing()).getTopLeft())
                    .minus(getDrawing().getInsets().getTopLeft());
            Point logicalPoint = (localP.plus(getDrawing().getTopLeft().scale(scale))).scale(1.0 / scale);
            return logicalPoint;
        }

        private IShapeElement getSelectedElement()
        {
            Point current = getModel().getStart();
            double bestDistance = Double.MAX_VALUE;
            IShapeElement bestElement = null;
            Point logicalPoint = deviceToLogical(event.getPoint());
            for (IShapeElement element : getModel().getElements()) {
                double distance = element.distance(logicalPoint, current);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestElement = element;
                }
                current = element.getNext();
            }
            return bestElement;
        }

    }

    @Override
    public boolean hasToolbar()
    {
        return true;
    }

    @Override
    public JToolBar[] getToolbars(ActionContext context, JToolBar[] oldToolbars)
    {
        // oldToolbars must have at least one entry, because its first toolbar is handed to the
        // controller.
        return new JToolBar[] {
                new ToolbarController(context, oldToolbars[0]).getToolbar()
        };
    }

    private static class ToolBar extends DrawingElementView.ToolBar
    {

        /**
         * These buttons are assigned in fillToolbar, and update reads them, so update must not run
         * before the toolbar has been filled.
         */
        public ToolbarButton buttonClose;
        public ToolbarButton buttonFilled;

        public ToolBar(String name)
        {
            super(name);
        }

        public void update(Actions actions, DrawingShapeView shapeView)
        {
            buttonClose.setSelected(shapeView.getModel().isClosed());
            buttonFilled.setSelected(shapeView.isFilled(actions.getContext()));
        }
    }

    private class ToolbarController extends DrawingElementView.ToolbarController
    {

        private Actions actions;

        public ToolbarController(ActionContext context, JToolBar oldToolbar)
        {
            super(context, oldToolbar, "shape");
        }

        @Override
        protected Actions getActions()
        {
            if (actions == null) {
                actions = new Actions(context);
            }
            return actions;
        }

        @Override
        protected JToolBar createToolbar(String name)
        {
            return new ToolBar(name);
        }

        @Override
        protected void updateExistingToolbar()
        {
            super.updateExistingToolbar();
            // After the inherited refresh, the close and filled buttons are set from this view's
            // model and style.
            getToolbar().update(getActions(), DrawingShapeView.this);
        }

        @Override
        public ToolBar getToolbar()
        {
            return (ToolBar)toolbar;
        }

        @Override
        public void fillToolbar()
        {
            super.fillToolbar();
            toolbar.addSeparator();
            // A drop-down with one add-segment action per shape type.
            toolbar.add(new DropDownButton(getActions().shapeActions));
            toolbar.addSeparator();
            toolbar.add(new ToolbarButton(getActions().actionBackColor));
            toolbar.add(new ToolbarButton(getActions().actionForeColor));
            toolbar.add(new ToolbarButton(getActions().actionBackColor2));
            toolbar.addSeparator();
            // The actions field is read directly here; the getActions() calls above have already
            // created it.
            toolbar.add(getToolbar().buttonClose = new ToolbarButton(actions.closeAction, getModel().isClosed()));
            toolbar.add(getToolbar().buttonFilled = new ToolbarButton(actions.filledAction, isFilled(context)));
            toolbar.addSeparator();
            addArrowIcons();
        }
    }

    /**
     * Unites each element's bounds, measured from the previous end point, and passes includeCtrl
     * through to each element. Returns null when the shape has no elements.
     */
    @Override
    public Rectangle getShapeBounds(boolean includeCtrl, IMeasureContext context)
    {
        Point current = getModel().getStart();
        Rectangle r = null;
        for (IShapeElement element : getModel().getElements())
        {
            Rectangle rect = element.getBounds(current, includeCtrl);
            current = element.getNext();
            if (r == null)
            {
                r = rect;
            }
            else
            {
                r = r.union(rect);
            }
        }
        return r;
    }

    @Override
    public IShape2D getShape()
    {
        return getModel().getShape();
    }


    public static class DrawingTool extends DrawingView.PrototypeDrawingTool
    {

        private DrawingShape instance;
        DrawingShape prototype;

        public DrawingTool(DrawingShape prototype, IMeasureContext context)
        {
            super(prototype, context);
            this.prototype = prototype;
        }

        @Override
        public DrawingShape getInstance()
        {
            return instance;
        }

        @Override
        public boolean processMouseDrag(Point dragStart, Point point, DrawContext context, boolean smooth, boolean ctrl, SnapPoint snap)
        {
            final DrawingView drawing = getDrawing(context);
            if (instance == null) {
                // Size changes are suspended with fixSize and releaseSize while the child is added
                // and selected.
                drawing.fixSize();
                // A clone is added so the prototype stays unchanged for the next shape.
                instance = CloneContext.clone(prototype);
                Point start = Drawing.truncate(dragStart, smooth, snap);
                instance.setStart(start);
                // The first element ends at the start point, so the shape has zero length until
                // the drag moves the end.
                instance.getElements().get(0).setEndPoint(start);
                drawing.getModel().addChild(instance);
                context.getRichView().setSelectedElements(instance.locateView(drawing));
                drawing.releaseSize();
            }
            IShapeElement element = instance.getElements().get(instance.getElements().size() - 1);
            element.setEndPoint(Drawing.truncate(point, smooth, snap));
            drawing.repaint(context, true);
            return true;
        }

        @Override
        public boolean processMouseClick(Point point, MouseEvent event, ActionContext context)
        {
            instance = null;
            return true;
        }

        @Override
        public void finishMouseDrag(DrawContext context)
        {
            if (instance != null) {
                // One change event is fired for the whole drag, then the instance is dropped.
                instance.fireChange();
                instance = null;
            }
        }

        @Override
        public void updateToolbar(final ViewElement.ToolBar toolbar, final ActionContext context)
        {
            toolbar.removeAll();
            new ToolbarControllerBase(context, toolbar, "New Box")
            {
                private DrawingShapeView.Actions actions;

                @Override
                public void fillToolbar()
                {
                    super.fillToolbar();
                    toolbar.add(new ToolbarButton(getActions().actionBackColor));
                    toolbar.add(new ToolbarButton(getActions().actionForeColor));
                    toolbar.add(new ToolbarButton(getActions().actionBackColor2));
                    toolbar.addSeparator();
                    for (final DrawingShapeType type : DrawingShapeType.values()) {
                        final String name = type.toString();
                        toolbar.add(new ToolbarButton(new MyAbstractAction(
                            s(name),
                            ResourceManager.getIcon("shape" + StringUtils.convertToSentenceCase(name) + ".png", getClass()),
                            s("addShapeHint", new Object[]{s(name)})
                        )
                        {
                            @Override
                            public void actionPerformed(ActionEvent e)
                            {
                                DrawingView drawingView = getActiveView(DrawingView.class);
                                prototype.removeAllElements();
                                prototype.addElement(type.createNew(prototype, new Line(0.0, 0.0, 1.0, 1.0)));
                                drawingView.updateToolToolbar();
                            }
                        },
                        type == prototype.getType()));
                    }
                }

                @Override
                protected DrawingShapeView.Actions getActions()
                {
                    if (actions == null) {
                        // The actions treat the prototype view as the active view, so the colour
                        // buttons edit the prototype rather than the selected shapes.
                        actions = new DrawingShapeView.Actions(context)
                        {
                            @Override
                            public IViewElement[] getActiveViews()
                            {
                                return new IViewElement[] {prototypeView};
                            }
                        };
                    }
                    return actions;
                }
            }.fillToolbar();
        }
    }

    public static class AddElementTool extends DrawingView.DrawingToolBase
    {

        private DrawingShapeType type;
        private DrawingShapeView view;

        @Override
        public DrawingShape getInstance()
        {
            return view.getModel();
        }

        public AddElementTool(DrawingShapeType type, DrawingShapeView view, Locale locale)
        {
            super(locale);
            this.type = type;
            this.view = view;
        }

        @Override
        public Icon getToolIcon()
        {
            // The icon is requested with a null argument.
            return type.getIcon(null);
        }

        @Override
        public IDrawingElement getPrototype()
        {
            return view.getModel();
        }

        @Override
        public boolean processMouseDrag(Point dragStart, Point point, DrawContext context, boolean smooth, boolean ctrl, SnapPoint snap)
        {
            DrawingShape model = view.getModel();
            DrawingView drawing = getDrawing(context);
            IShapeElement element = model.getElements().get(model.getElements().size() - 1);
            element.setEndPoint(Drawing.truncate(point, smooth, snap));
            drawing.repaint(context, true);
            return true;
        }

        @Override
        public boolean processMouseClick(Point point, MouseEvent event, ActionContext context)
        {
            DrawingShape model = view.getModel();
            // The new segment starts and ends at the click point, so it has zero length until a
            // drag moves its end.
            IShapeElement element = type.createNew(model, new Line(point, point));
            model.addElement(element);
            DrawingView drawing = getDrawing(context);
            drawing.repaint(context, true);
            return true;
        }

        @Override
        public void finishMouseDrag(DrawContext context)
        {
            view.getModel().fireChange();
            // The record keeps the element object itself: undo removes that object, and redo
            // appends it again at the end of the list.
            final IShapeElement lastElement = view.getModel().getElements().get(view.getModel().getElements().size() - 1);
            view.getModel().getDocument().addUndoRecord(new AbstractUndoRecord("Add Segment") {

                @Override
                public void undo()
                {
                    view.getModel().removeElement(lastElement);
                    view.getModel().fireChange();
                }

                @Override
                public void redo()
                {
                    view.getModel().addElement(lastElement);
                    view.getModel().fireChange();
                }
            });
        }

        @Override
        public IViewElement getPrototypeView()
        {
            return view;
        }

        @Override
        public void updateToolbar(final ViewElement.ToolBar toolbar, ActionContext context)
        {
            toolbar.removeAll();
            toolbar.add(new JLabel(createToolbarIcon()));
            toolbar.addSeparator();
            for (final DrawingShapeType type : DrawingShapeType.values()) {
                final String name = type.toString();
                toolbar.add(new ToolbarButton(new MyAbstractAction(
                        s("addSegment", s(name)),
                        ResourceManager.getIcon("shape" + StringUtils.convertToSentenceCase(name) + "Cont.png", getClass()),
                        s("addSegmentHint", s(name))
                )
                {

                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        DrawingView drawingView = getAncestorOfType(view, DrawingView.class);
                        // The type of this tool is switched in place instead of installing a new
                        // tool, and the toolbar is rebuilt so the marked button follows.
                        AddElementTool.this.type = type;
                        drawingView.updateToolToolbar();
                    }
                },
                type == this.type));
            }
        }

    }

}
