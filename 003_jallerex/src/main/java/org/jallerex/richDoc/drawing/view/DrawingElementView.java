/*
 * Base view for elements placed inside a drawing. These views are not laid out by measuring; their
 * draw bounds come from the parent view shifted by the drawing's location, and scale and sibling
 * views are looked up through the enclosing DrawingView. Nested Actions, ToolBar,
 * ToolbarController and context-menu controllers act on the rich view's selection: they reorder
 * models within the Drawing, set arrow styles, select similar elements and edit IDs, writing
 * custom style values onto the models. Background filling uses a nested pattern drawing, a
 * two-colour gradient whose endpoints are stored as style values and dragged with manipulation
 * points, or a flat colour.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.control.KeyStrokeType;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.DrawingPattern;
import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.drawing.model.InteractiveTransform;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.drawing.model.WindingRule;
import org.jallerex.richDoc.math.view.ContextMenuControllerBase;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.StyleTemplateItem;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.Selection;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.algorithms.ArgConditional;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.awt.ArrowStyle;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.ArrowSpec;
import org.jallerex.utils.swing.DropDownButton;
import org.jallerex.utils.swing.MenuTitle;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.ToolbarButton;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;
import org.jallerex.utils.swing.undo.UndoRecord;

public abstract class DrawingElementView extends ViewElement implements IDrawingElementView
{
    private static final boolean GRADIENT_FILL_ENABLED = true;
    /**
     * Kept so that patternFill can build a view for a pattern drawing through Document.createView
     * with the same styles.
     */
    private IStyles styles;

    public DrawingElementView(final IContentElement m_model,
	    ICompoundViewElement parent, IStyles styles)
    {
	super(m_model, parent, styles);
	this.styles = styles;
    }

    @Override
    public IDrawingElement getModel()
    {
	return (IDrawingElement) super.getModel();
    }

    /**
     * Drawing elements take their geometry from the drawing rather than from flow layout, so
     * calling any of the three measuring methods throws UnsupportedOperationException.
     */
    @Override
    public Size measure(double w, IMeasureContext context)
    {
	throw new UnsupportedOperationException();
    }

    @Override
    public Size measure(IMeasureContext context)
    {
	throw new UnsupportedOperationException();
    }

    @Override
    public double maxWidth(IMeasureContext context)
    {
	throw new UnsupportedOperationException();
    }

    /**
     * The parent's bounds are shifted by the negated drawing location. For example, parent bounds
     * with top-left (110,60) and a drawing at (100,50) give a top-left of (10,10).
     */
    @Override
    public Rectangle getDrawBounds(IMeasureContext context)
    {
	return ((ViewElement) getParent()).getDrawBounds(context).offset(
		getDrawing().getLocation().neg());
    }

    @Override
    public IDrawingElementView contains(Point point,
	    IMeasureContext context)
    {
	return null;
    }

    protected double getScale()
    {
	return getDrawing().getScale();
    }

    /**
     * A null content element yields null here instead of being passed on to the drawing's lookup.
     */
    protected IDrawingElementView getView(IDrawingElement content)
    {
	if (content == null)
	    return null;
	return getDrawing().getView(content);
    }

    @Override
    public boolean isRectangular()
    {
	return false;
    }

    public DrawingView getDrawing()
    {
	return getAncestorOfType(DrawingView.class);
    }

    @Override
    public IShape2D getClipShape()
    {
	return null;
    }

    ///////
    // Toolbar/Actions/ContextMenu

    protected static class ToolBar extends ViewElement.ToolBar
    {
	public ToolBar(String name)
	{
	    super(name);
	}

	public DropDownButton buttonStartArrow;
	public DropDownButton buttonEndArrow;

	/**
	 * The dropdown index is set to the ordinal of the element's current arrow style, or
	 * ArrowStyle.none when it has none. This matches because createArrowAction builds the actions
	 * in ArrowStyle.values() order. The buttons stay null unless addArrowIcons has run.
	 */
	@Override
	public void update(ViewElement.Actions actions, IViewElement view)
	{
	    if (buttonStartArrow != null)
		buttonStartArrow.setIndex(getStyleValue(view,
			"arrowStartStyle", null, ArrowStyle.none)
			.ordinal());
	    if (buttonEndArrow != null)
		buttonEndArrow.setIndex(getStyleValue(view,
			"arrowEndStyle", null, ArrowStyle.none)
			.ordinal());
	    super.update(actions, view);
	}
    }

    public static abstract class Actions extends  ViewElement.Actions {
	public Actions(ActionContext context)
	{
	    super(context);
	}

	protected Action actionBringToTop = new MyAbstractAction(s("bringToTop"), ResourceManager.getIcon("bringToTop.png", DrawingElementView.class), s("bringToTopHint")){
	    @Override
	    public void actionPerformed(java.awt.event.ActionEvent e)
	    {
		bringToTop();
	    }
	}

	;

	protected Action actionSendToBack = new MyAbstractAction(s("sendToBack"),
		ResourceManager.getIcon("sendToBack.png", DrawingElementView.class),
		s("sendToBackHint")) {
	    @Override
	    public void actionPerformed(java.awt.event.ActionEvent e)
	    {
		sendToBack();
	    }
	};

	private Action actionBringForward = new MyAbstractAction(s("bringForward"),
		ResourceManager.getIcon("bringForward.png", DrawingElementView.class),
		s("bringForwardHint")) {
	    @Override
	    public void actionPerformed(java.awt.event.ActionEvent e)
	    {
		bringForward();
	    }

	    // Moving forward is only offered when the selected view has a next sibling, that is, when
	    // it is not already last.
	    @Override
	    public boolean isEnabled()
	    {
	        IViewElement selected = Actions.this.getRichView().getSelectedElement();
	        return selected!=null && ViewElement.getNextSibling(selected) != null;
	    }
	};

	private Action actionSendBackward = new MyAbstractAction(s("sendBackward"),
		ResourceManager.getIcon("sendBackward.png", DrawingElementView.class),
		s("sendBackwardHint")) {
	    @Override
	    public void actionPerformed(java.awt.event.ActionEvent e)
	    {
		sendBackward();
	    }

	    // Mirror of the forward case: this is enabled only when a previous sibling exists.
	    @Override
	    public boolean isEnabled()
	    {
	        IViewElement selected = Actions.this.getRichView().getSelectedElement();
	        return selected!=null && ViewElement.getPreviousSibling(selected) != null;
	    }
	};

	protected Action[] actionsStartArrow = createArrowAction(true);

	protected Action[] actionsEndArrow = createArrowAction(false);

	/**
	 * The event source is cast to Component. The result is true when that component lies inside
	 * DrawingView's new-element toolbar.
	 */
	protected boolean isPrototype(ActionEvent e)
	{
	    boolean prototype = SwingUtilities.getAncestorOfClass(DrawingView.NewElementToolbar.class,
		    (Component) e.getSource())!=null;
	    return prototype;
	}
	/**
	 * Creates one action per ArrowStyle, in values() order, so action i stands for the style with
	 * ordinal i. Performing an action writes the style under arrowStartStyle or arrowEndStyle onto
	 * every active view's model.
	 */
	private Action[] createArrowAction(final boolean start)
	{
	    final String style = start ? "arrowStartStyle" : "arrowEndStyle";
	    return CollectionUtils.transformArray(ArrowStyle.values(), new CollectionUtils.Transformer<ArrowStyle, Action>(){
		@Override
		public Action transform(final ArrowStyle value)
		{
		    return new MyAbstractAction(value.getTitle(getLocale()),
			    value.getIcon(start), value.getTitle(getLocale()))
		    {
			@Override
			public void actionPerformed(ActionEvent e)
			{
			    for (IViewElement view : getActiveViews())
				StyleElement.setCustomStyleValue(view.getModel(),
					new StyleValue(style, value));
			}
		    };
		}
	    }, Action.class);
	}

	/**
	 * Moves the selected model dir places within its Drawing's child list; moves that would leave
	 * the list are ignored. With 3 children and the model at index 2, dir 1 gives 3, which is not
	 * below 3, so nothing changes. The selection is cleared before the remove and insert, then set
	 * to the view that locateView finds for the model.
	 */
	private void changePosition(int dir)
	{
	    RichView richView = getRichView();
	    IDrawingElement model = (IDrawingElement) richView
		    .getSelectedElement().getModel();
	    Drawing drawing = ((Drawing) model.getContentParent());
	    int index = drawing.indexOf(model);
	    if (index + dir >= 0 && index + dir < drawing.getChildCount()) {
		richView.setSelectedElements();
		drawing.removeChild(index);
		drawing.addChild(index + dir, model);
		richView.setSelectedElements(richView.locateView(model));
	    }
	}

	protected void bringForward()
	{
	    changePosition(1);
	}

	protected void sendBackward()
	{
	    changePosition(-1);
	}

	/**
	 * Index 0 is treated as the back and the end of the child list as the top; bringToTop below
	 * appends the model instead of inserting it at 0.
	 */
	protected void sendToBack()
	{
	    RichView richView = getRichView();
	    IDrawingElement model = (IDrawingElement) richView
		    .getSelectedElement().getModel();
	    Drawing drawing = ((Drawing) model.getContentParent());
	    richView.setSelectedElements();
	    drawing.removeChild(model);
	    drawing.addChild(0, model);
	    richView.setSelectedElements(richView.locateView(model));
	}

	protected void bringToTop()
	{
	    RichView richView = getRichView();
	    IDrawingElement model = (IDrawingElement) richView
		    .getSelectedElement().getModel();
	    Drawing drawing = ((Drawing) model.getContentParent());
	    richView.setSelectedElements();
	    drawing.removeChild(model);
	    drawing.addChild(model);
	    richView.setSelectedElements(richView.locateView(model));
	}
    }

    /**
     * Inner variant that binds the enclosing DrawingElementView as the view the menu acts on.
     */
    protected abstract class ContextMenuController extends ContextMenuControllerStatic
    {
	public ContextMenuController(ActionContext context)
	{
	    super(context, DrawingElementView.this);
	}
    }

    public static abstract class ContextMenuControllerStatic extends ContextMenuControllerBase
    {
	protected IDrawingElementView view;

	/**
	 * Delegates with a null menu list; the view is kept for the title, the similarity tests and
	 * the drawing lookup.
	 */
	public ContextMenuControllerStatic(ActionContext context, IDrawingElementView view)
	{
	    this(context, view, null);
	}

	public ContextMenuControllerStatic(ActionContext context, IDrawingElementView view, ArrayList<JComponent> menu)
	{
	    super(context);
	    this.view = view;
	}


	/**
	 * Adds the drawing-element part to the menu: a separator, a titled header with the model's
	 * icon, two z-order items, the select-similar submenu and a Set ID item.
	 */
	@Override
	protected void createMenu()
	{
	    menu.add(new JSeparator());
	    menu.add(new MenuTitle(s("drawingElement"), view.getModel().getIcon()));
	    menu.add(new JMenuItem(getActions().actionBringToTop));
	    menu.add(new JMenuItem(getActions().actionSendToBack));
	    menu.add(createSelectSimilarMenu());
	    menu.add(new JMenuItem(new AbstractAction("Set ID") {
		    @Override
		    public void actionPerformed(ActionEvent e)
		    {
			// Only the first active view's model is edited. A cancelled dialog (null) leaves the
			// ID as it is, and input that is blank after trimming clears the ID to null.
			IContentElement model = getActions().getActiveViews()[0].getModel();
			String id = MySwingUtils.askForString(context.getRichView(), "ID", model.getUserId());
			if (id != null)
			{
				id = id.trim();
				model.setUserID(id.length() > 0 ? id : null);
			}
		    }
		}));
	}

	/**
	 * Offers one selection criterion for the same view class and one for the same model clazz. It
	 * adds one more for each custom style value, comparing that value on every element with the
	 * current view's value.
	 */
	private JMenu createSelectSimilarMenu()
	{
	    JMenu menu = new JMenu("Select similar");
	    maybeAddItem(menu, "Same Type: " + view.getModel().getDisplayName(),
		    new ArgConditional<IDrawingElementView>() {
			@Override
			public boolean evaluate(IDrawingElementView arg)
			{
			    return arg.getClass() == view.getClass();
			}
		    });
	    maybeAddItem(menu, "Same Class: " + ((view.getModel().getClazz()!=null) ? view.getModel().getClazz() : "none"),
		    new ArgConditional<IDrawingElementView>() {
			@Override
			public boolean evaluate(IDrawingElementView arg)
			{
			    return DefaultComparator.equal(arg.getModel().getClazz(), view.getModel().getClazz());
			}
		    });
	    // When the model has no custom style, only the type and clazz criteria are offered.
	    if (view.getModel().getCustomStyle()!=null)
	    for(final StyleValue value : view.getModel().getCustomStyle().values())
	    {
		maybeAddItem(menu, "Same " + value.getName()+": "+((value.getValue()!=null) ? StyleTemplateItem.getValueAsString(value.getValue()): "none"),
		    new ArgConditional<IDrawingElementView>() {
			@Override
			public boolean evaluate(IDrawingElementView arg)
			{
			    return DefaultComparator.equal(StyleElement.getCustomStyleValue(arg.getModel(), value.getName(), null), StyleElement.getCustomStyleValue(view.getModel(), value.getName(), null));
			}
		    });
	    }
	    return menu;
	}

	/**
	 * Collects every element view of the enclosing drawing that meets cond. An item is added only
	 * when more than one matches, so a criterion met by the current view alone adds nothing. With
	 * 3 matches the label reads "title (3)", and choosing it selects all three.
	 */
	private void maybeAddItem(JMenu menu, String title, ArgConditional<IDrawingElementView> cond)
	{
	    final ArrayList<IDrawingElementView> items = new ArrayList<IDrawingElementView>();
	    DrawingView drawing = ViewElement.getAncestorOfType(view, DrawingView.class);
	    for (IDrawingElementView e : drawing){
		if (cond.evaluate(e))
		    items.add(e);
	    }
	    if (items.size() > 1)
		menu.add(new JMenuItem(new AbstractAction(title        + " (" + items.size()+")") {
			@Override
			public void actionPerformed(ActionEvent e)
			{
			    getRichView().setSelectedElements(items.toArray(new IViewElement[items.size()]));
			}
		    }));
	}

	protected abstract DrawingElementView.Actions getActions();
    }

    protected abstract class ToolbarController extends ViewElement.ToolbarController
    {
	public ToolbarController(ActionContext context, JToolBar oldToolbar, String name)
	{
	    super(context, oldToolbar, name);
	}

	public ToolbarController(DrawingElementView view, ActionContext context, JToolBar oldToolbar, String name)
	{
	    this(context, oldToolbar, name);
	}

	@Override
	protected abstract DrawingElementView.Actions getActions();

	/**
	 * The four z-order buttons are appended after whatever the base toolbar contains.
	 */
	@Override
	public void fillToolbar()
	{
	    super.fillToolbar();
	    toolbar.add(new ToolbarButton(getActions().actionBringToTop));
	    toolbar.add(new ToolbarButton(getActions().actionSendToBack));
	    toolbar.add(new ToolbarButton(getActions().actionBringForward));
	    toolbar.add(new ToolbarButton(getActions().actionSendBackward));
	}

	@Override
	protected void updateExistingToolbar()
	{
	    super.updateExistingToolbar();
	    toolbar.repaint();
	}

	/**
	 * The arrow dropdowns are synced with the first active view before the base update runs.
	 */
	@Override
	protected void updateToolbar()
	{
	    getToolbar().update(getActions(), getActiveViews()[0]);
	    super.updateToolbar();
	}

	@Override
	protected JToolBar createToolbar(String name)
	{
	    return new DrawingElementView.ToolBar(name);
	}

	@Override
	public DrawingElementView.ToolBar getToolbar()
	{
	    return (DrawingElementView.ToolBar) super.getToolbar();
	}

	/**
	 * The new buttons are stored in the ToolBar fields as well as added to the toolbar, so
	 * ToolBar.update can later set their index.
	 */
	protected void addArrowIcons()
	{
	    toolbar.add(getToolbar().buttonStartArrow = new DropDownButton(getActions().actionsStartArrow));
	    toolbar.add(getToolbar().buttonEndArrow = new DropDownButton(getActions().actionsEndArrow));
	}
    }

    /**
     * Only DELETE_AFTER is handled. Selection moves to the parent before the model is removed from
     * the drawing's model, so nothing stays selected on the removed element. The method returns
     * null in every case.
     */
    @Override
    public Selection processKeyStroke(Caret caret,
	    KeyStroke stroke, ActionContext context)
    {
	if (stroke.getType() == KeyStrokeType.DELETE_AFTER) {
	    context.getRichView().setSelectedElements(getParent());
	    getDrawing().getModel().removeChild(getModel());
	}
	return null;
    }

    @Override
    public boolean expectsMouseClick()
    {
	return false;
    }

    @Override
    public void manipPointClicked(IManipulationPoint manipPoint,
	    ActionContext context)
    {
    }

    /**
     * type is spliced into the key, so "Start" reads arrowStartStyle. The style defaults to none
     * and the head angle to 30.
     */
    protected ArrowSpec getArrowSpec(float size, String type)
    {
	ArrowStyle style = getSafeStyleValue("arrow" + type + "Style", null, ArrowStyle.none);
	return new ArrowSpec(style, size, getSafeFloatStyleValue("arrowHeadAngle", null, 30f));
    }

    /**
     * Returns null when backColor2 is unset or fully transparent; both colorFill and the gradient
     * manipulation points then skip the gradient.
     */
    protected Color getGradientColor()
    {
	Color c = (Color)getStyleValue("backColor2", null);
	if (c!=null && c.getAlpha()!=0)
	    return c;
	return null;
    }

    /**
     * Point i is read from the keys gradP(i+1)x and gradP(i+1)y, and both coordinates default to
     * i. With nothing stored, point 0 is (0,0) and point 1 is (1,1). These values are used as
     * positions within the shape bounds through Rectangle.getPoint.
     */
    protected Size getGradPoint(int i)
    {
	return new Size(getSafeFloatStyleValue("gradP"+(i+1)+"x", null, i), getSafeFloatStyleValue("gradP"+(i+1)+"y", null, i));
    }

    /**
     * Stored as float custom style values under the same one-based keys that getGradPoint reads.
     */
    protected void setGradPoint(int i, Size size)
    {
	ContentElement.setCustomStyleValue(getModel(), new StyleValue("gradP"+(i+1)+"x", (float)size.getWidth()));
	ContentElement.setCustomStyleValue(getModel(), new StyleValue("gradP"+(i+1)+"y", (float)size.getHeight()));
    }

    /**
     * Adds two control points, one per gradient endpoint, but only while a gradient colour is set.
     */
    protected void maybeAddGradientManipPoints(ArrayList<IManipulationPoint> list)
    {
	if (getGradientColor()!=null)
	    for(final int i : new int[]{0,1})
		list.add(new ManipulationPoint(getModel(), IManipulationPoint.PointType.CTRL_POINT){

		    // Captured when a drag starts so that the undo record can restore the endpoint as it
		    // was before the drag.
		    private Size oldPoint;

		    @Override
		    public Point getLocation()
		    {
			return DrawingElementView.this.getShapeBounds(false, null).getPoint(getGradPoint(i));
		    }

		    @Override
		    public void dragStarted()
		    {
			oldPoint =getGradPoint(i);
		    }

		    @Override
		    protected UndoRecord createUndoRecord()
		    {
			// The new point is read when the record is created, after the drag, so undo and redo
			// swap between the two stored positions.
			final Size newPoint = getGradPoint(i);
			return new AbstractUndoRecord("Change Gradient"){
			    @Override
			    public void undo()
			    {
				setGradPoint(i, oldPoint);
			    }
			    @Override
			    public void redo()
			    {
				setGradPoint(i, newPoint);
			    }
			};
		    }
		    // The dragged location is first truncated or snapped by Drawing.truncate. It is then
		    // converted to a position relative to the shape bounds and stored through
		    // setGradPoint.
		    @Override
		    public void setLocation(Point location, boolean smooth,
			    boolean strongLines, SnapPoint oldSnapPoint, DrawContext context)
		    {
			setGradPoint(i, DrawingElementView.this.getShapeBounds(false, context).getPointPos(Drawing.truncate(location, smooth, oldSnapPoint)));
		    }
		});
    }

    /**
     * The winding rule's ordinal is passed straight to GeneralPath, so WindingRule's order must
     * match GeneralPath's WIND_EVEN_ODD (0) and WIND_NON_ZERO (1). The default is even-odd. Other
     * Shape types keep their own rule. A pattern takes precedence over any colour fill.
     */
    protected void fillBackground(DrawContext context, Shape fillShape)
    {
	if (fillShape instanceof GeneralPath)
	    ((GeneralPath)fillShape).setWindingRule(getStyleValue("windingRule", context, WindingRule.evenOdd).ordinal());
	DrawingPattern pattern = (DrawingPattern)getStyleValue("pattern", context);
	if (pattern!=null)
	    patternFill(context, fillShape, pattern);
	else
	    colorFill(context, fillShape);
    }

    /**
     * Clips the graphics to the fill shape and renders the pattern as a separate DrawingView,
     * measured and placed at the origin, then puts the previous clip back. Any exception is
     * rethrown through Exceptions.wrap.
     */
    private void patternFill(DrawContext context, Shape fillShape,
	    DrawingPattern pattern)
    {
	Graphics2D g = context.getGraphics();
	Shape oldClip = g.getClip();
	g.clip(fillShape);
	Rectangle rectToFill = new Rectangle(fillShape.getBounds2D());
	try
	{
	    DrawingView view = (DrawingView) Document.createView(getParent(),
		    pattern, styles);
	    view.measure(context);
	    view.setLocation(Point.ZERO);
	    double pscale = view.getScale();
	    // Aligns the pattern rectangle's top-left with the fill bounds' top-left. The gap between
	    // the view's top-left and the pattern rectangle's top-left is multiplied by the pattern
	    // view's scale.
	    view.draw(rectToFill.getTopLeft().plus(
		    view.getTopLeft()
			    .minus(pattern.getRectangle().getTopLeft())
			    .scale(pscale)), context);
	} catch (Exception e)
	{
	    throw Exceptions.wrap(e);
	}
	g.setClip(oldClip);
    }

    /**
     * A gradient wins over a flat colour. A missing or fully transparent back colour with no
     * gradient fills nothing and returns early. A selected element is filled with
     * SELECTED_COLOR_TRANSPARENT instead of its back colour.
     */
    private void colorFill(DrawContext context, Shape fillShape)
    {
	Paint oldPaint = null;
	Color backColor2 = getGradientColor();
	Color backColor = getBackColor(context);
	if (backColor2!=null)
	{
	    Rectangle b = new Rectangle(fillShape.getBounds2D());
	    Point p1 = b.getPoint(getGradPoint(0));
	    Point p2 = b.getPoint(getGradPoint(1));

	    oldPaint = context.getGraphics().getPaint();
	    // Runs from backColor at the first endpoint to backColor2 at the second, both placed
	    // within the fill shape's bounds. The previous Paint is put back after the fill.
	    context.getGraphics().setPaint(new GradientPaint((float)p1.getX(), (float)p1.getY(), backColor, (float)p2.getX(), (float)p2.getY(), backColor2));
	}
	else if (backColor!=null && backColor.getAlpha()!=0)
	{
	    safeSetColor(context, isSelected(context) ? SELECTED_COLOR_TRANSPARENT : backColor);
	}
	else
	    return;
	context.getGraphics().fill(fillShape);
	if (oldPaint!=null)
	    context.getGraphics().setPaint(oldPaint);
    }

    /**
     * Draws a plus-shaped marker centred on p, with arms reaching 4 units in each direction, so 8
     * units across.
     */
    protected void drawCross(Graphics2D graphics, Point p)
    {
	int s = 4;
	graphics.draw(new Line(p.plus(-s, 0), p.plus(s,0)).toAwt());
	graphics.draw(new Line(p.plus(0, -s), p.plus(0, s)).toAwt());
    }

    @Override
    public void invalidateContent(IMeasureContext context, boolean invalidateChildrenLayout)
    {
	// Invalidation is done with the enclosing drawing passed as the target.
	invalidateContent(getDrawing(), context, invalidateChildrenLayout);
    }

    /**
     * True only when the model has an InteractiveTransform drawing ancestor and that ancestor is
     * visible.
     */
    protected boolean isInteractive()
    {
	 InteractiveTransform itf = ContentElement.getDrawingAncestorOfType(getModel(), InteractiveTransform.class);
	 return itf!=null && itf.isVisible();
    }
}
