/*
 * Presents a PlotBox inside a drawing, reporting its bounds, resizing it from its bottom-right
 * control point, hit-testing it and painting the plot through PlotRenderer. The nested Actions
 * flip flags on the box's current PlotRenderingSpec, then repaint the parent and refresh the
 * editor toolbar. ToolBar copies those flags back into button states and the mark spinner.
 * ToolbarController builds that toolbar and creates its Actions on first use. The context menu
 * adds a plot title and an item that sets or clears the box's user ID.
 */
package org.jallerex.plot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jallerex.richDoc.RichDocEditorToolbar;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.drawing.view.DrawingElementView;
import org.jallerex.richDoc.drawing.view.IDrawingElementView;
import org.jallerex.richDoc.drawing.view.IManipulationPoint;
import org.jallerex.richDoc.drawing.view.ManipulationPoint;
import org.jallerex.richDoc.math.view.ContextMenuControllerBase;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.MenuTitle;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.ToolbarButton;
import org.jallerex.utils.swing.ToolbarSpinner;

@SuppressWarnings("serial")
public class PlotBoxView extends DrawingElementView {
    /**
     * Kept so that draw can hand the same styles to PlotRenderer.
     */
    private IStyles styles;

    public PlotBoxView(IContentElement contentElem, ICompoundViewElement parent, IStyles styles) {
        super(contentElem, parent,styles);
        this.styles = styles;
    }
    
    /**
     * Built from the model's top-left corner and size in model units, ignoring both parameters;
     * contains and draw multiply it by getScale themselves.
     */
    public Rectangle getShapeBounds(boolean includeCtrl, IMeasureContext context) {
        return new Rectangle(getModel().getRectangle().getTopLeft(), getModel().getSize());
    }
    
    public IShape2D getShape() {
        // The null context is harmless because getShapeBounds never reads it.
        return getShapeBounds(false,null);
    }
    
    public PlotBox getModel() {
        return (PlotBox)super.getModel();
    }
    
    /**
     * A single control point sits on the bottom-right corner. Dragging it keeps the top-left fixed
     * and sets the size to the truncated drop point minus that corner. For example, top-left
     * (10,20) dropped at (50,45) gives size (40,25).
     */
    public IManipulationPoint[] getManipulationPoints() {
        return new ManipulationPoint[] {
                new ManipulationPoint(getModel(), IManipulationPoint.PointType.CTRL_POINT) {
                    @Override
                    public Point getLocation() {
                        return PlotBoxView.this.getModel().getRectangle().getBottomRight();
                    }

                    @Override
                    public void setLocation(Point location, boolean smooth, boolean ctrl, SnapPoint snapPoint, DrawContext context) {
                        PlotBoxView.this.getModel().setSize(new Size(Drawing.truncate(location, smooth, snapPoint).minus(PlotBoxView.this.getModel().getRectangle().getTopLeft())));
                    }
                }
        };
    }

    public IDrawingElementView contains(Point point, IMeasureContext context) {
        // Hit when the point lies less than 5 units from the rectangle scaled by getScale;
        // otherwise null, so the caller keeps looking.
        return getModel().getRectangle().scale(getScale()).distance(point) < 5 ? this : null; 
    }
    
    public void draw(Point location, DrawContext context) {
        Graphics2D g = context.getGraphics();
        // Transform, font and stroke are saved first because the rest of draw changes all three on
        // the shared Graphics2D.
        AffineTransform old = g.getTransform();
        Font oldFont = g.getFont();
        Stroke oldStroke = g.getStroke();

        g.setStroke(new BasicStroke(10f));
        g.setFont(new Font("Arial",Font.PLAIN,100));
        // From here on, model coordinates are relative to location, so the selection fill and the
        // renderer need no offset of their own.
        g.translate(location.getX(), location.getY());
        boolean sel = isSelected(context);
        if (sel) {
            g.setColor(SELECTED_COLOR_TRANSPARENT);
            g.fill(getModel().getRectangle().scale(getScale()).toAwt());
        }

        g.setColor(Color.BLACK);
        g.setFont(getFont(context));
        PlotsRenderingSpec renderingSpec = getModel().getRenderingSpec();
        // With no plot set, nothing is rendered, and the box shows only the selection fill and the
        // edit overlay.
        if (renderingSpec.getPlot() != null)
            new PlotRenderer(renderingSpec.getCurrentSpec(), this, getModel().getRectangle().scale(getScale()), context, styles).render();

        // Transform and font go back before the edit overlay, so the overlay works in the caller's
        // coordinates. That is why its rectangle is moved by location explicitly and scaled by the
        // drawing's scale.
        g.setTransform(old);
        g.setFont(oldFont);

        // The overlay appears only when the view belongs to a drawing that is currently being
        // edited; with no drawing it is skipped.
        if (getDrawing() != null && getDrawing().isBeingEditted(context)) {
            Rectangle b = getShapeBounds(false, context).scale(getDrawing().getScale()).move(location);
            context.getGraphics().setStroke(new BasicStroke(0.1f));
            context.getGraphics().setColor(Color.BLACK);
            context.getGraphics().draw(b.toAwt());

            context.getGraphics().setStroke(new BasicStroke(0.5f));
            // A cross is drawn on each point the bounds rectangle returns, and one more on its
            // center.
            for (Point p : b.getPoints()) {
                drawCross(context.getGraphics(), p);
            }
            drawCross(context.getGraphics(), b.getCenter());        
        }

        // The stroke is restored last because the overlay above changes it after the transform and
        // font are already back.
        g.setStroke(oldStroke);
    }

    
    /**
     * Each toggle reads the current spec's flag, writes its negation and calls update. The
     * set-variables and custom-ranges actions call update only when their dialog method returns
     * true. Every action resolves the active PlotBoxView at the moment it runs.
     */
    private static class Actions extends DrawingElementView.Actions {
        protected Action actionMultipleY;
        protected Action actionCommonY;
        protected Action actionZeroOffsetY;
        protected Action actionLogX;
        protected Action actionGrid;
        protected Action actionDiscreteX;
        protected Action actionShowTitle;
        protected Action actionShowDepsDescs;
        protected Action actionSetVariables, actionCustomRanges;
        protected Action actionShowMarks;

        public Actions(ActionContext context) {
            super(context);
            // Called in the constructor so that every action field is set before any toolbar reads
            // it.
            build();
        }

        protected Class<? extends IViewElement> getHostClass() {
            return PlotBoxView.class;
        }

        private PlotBoxView getBoxView() {
            return getActiveView(PlotBoxView.class);
        }

        private PlotRenderingSpec getSpec() {
            // Targets the current spec of the active view's PlotsRenderingSpec, so the toggles
            // affect only that one spec.
            return getBoxView().getModel().getRenderingSpec().getCurrentSpec();
        }
        
        private void build() {
            actionMultipleY = new MyAbstractAction(s("multipleY"), ResourceManager.getIcon("axesMultipleY.png", this.getClass()), s("multipleYHint")) {
                public void actionPerformed(ActionEvent e) {
                    getSpec().setMultipleY(!getSpec().isMultipleY());
                    update();
                }
            };
            actionCommonY = new MyAbstractAction(s("commonY"), ResourceManager.getIcon("axesCommonY.png", this.getClass()), s("commonYHint")) {
                public void actionPerformed(ActionEvent e) {
                    getSpec().setCommonY(!getSpec().isCommonY());
                    update();
                }
            };
            actionZeroOffsetY = new MyAbstractAction(s("zeroOffsetY"), ResourceManager.getIcon("axesZeroOffsetY.png", this.getClass()), s("zeroOffsetYHint")) {
                public void actionPerformed(ActionEvent e) {
                    getSpec().setZeroOffsetY(!getSpec().isZeroOffsetY());
                    update();
                }
            };
            actionLogX = new MyAbstractAction(s("logX"), ResourceManager.getIcon("axesLogX.png", this.getClass()), s("logXHint")) {
                public void actionPerformed(ActionEvent e) {
                    getSpec().setLogX(!getSpec().isLogX());
                    update();
                }
            };
            actionGrid = new MyAbstractAction(s("grid"), ResourceManager.getIcon("plotGrid.png", this.getClass()), s("gridHint")) {
                public void actionPerformed(ActionEvent e) {
                    getSpec().setGrid(!getSpec().isGrid());
                    update();
                }
            };
            actionDiscreteX = new MyAbstractAction(s("discreteX"), ResourceManager.getIcon("axesDiscreteX.png", this.getClass()), s("discreteXHint")) {
                public void actionPerformed(ActionEvent e) {
                    getSpec().setDiscreteX(!getSpec().isDiscreteX());
                    update();
                }
            };
            actionShowTitle = new MyAbstractAction(s("showTitle"), ResourceManager.getIcon("showTitle.png", this.getClass()), s("showTitleHint")) {
                public void actionPerformed(ActionEvent e) {
                    getSpec().setShowTitle(!getSpec().isShowTitle());
                    update();
                }
            };
            actionShowDepsDescs = new MyAbstractAction(s("showDepsDescs"), ResourceManager.getIcon("showDepsDescs.png", this.getClass()), s("showDepsDescsHint")) {
                public void actionPerformed(ActionEvent e) {
                    getSpec().setShowDepsDescs(!getSpec().isShowDepsDescs());
                    update();
                }
            };
            actionSetVariables = new MyAbstractAction(s("setVariables"), ResourceManager.getIcon("plotSetVariables.png", this.getClass()), s("setVariablesHint")) {
                public void actionPerformed(ActionEvent e) {
                    // Works on the whole PlotsRenderingSpec rather than the current spec, and
                    // repaints only if the call reports a change.
                    if (getBoxView().getModel().getRenderingSpec().setVariables())
                        update();
                }
            };

            actionCustomRanges = new MyAbstractAction(s("setCustomRanges"), ResourceManager.getIcon("plotCustomRanges.png", this.getClass()), s("setCustomRangesHint")) {
                public void actionPerformed(ActionEvent e) {
                    if (getSpec().setCustomRanges())
                        update();
                }
            };
            actionShowMarks = new MyAbstractAction(s("showMarks"), ResourceManager.getIcon("plotPointMarks.png", this.getClass()), s("showMarksHint")) {
                public void actionPerformed(ActionEvent e) {
                    getSpec().setShowMarks(!getSpec().isShowMarks());
                    update();
                }
            };
        }
        
        /**
         * Repaints the parent so the redrawn plot appears, then refreshes the editor toolbar so
         * button states follow the new flags.
         */
        private void update() {
            ViewElement.repaint(getBoxView().getParent(),context);
            RichDocEditorToolbar.update();
        }
    }
    
    public boolean hasToolbar() {
        return true;
    }

    public JToolBar[] getToolbars(ActionContext context, JToolBar[] oldToolbar) {
        return new JToolBar[] { new ToolbarController(context,oldToolbar[0]).getToolbar() };
    }

    private static class ToolBar extends DrawingElementView.ToolBar {
        public ToolbarButton buttonMultipleY;
        public ToolbarButton buttonCommonY;
        public ToolbarButton buttonZeroOffsetY;
        public ToolbarButton buttonLogX;
        public ToolbarButton buttonGrid;
        public ToolbarButton buttonDiscreteX;
        public ToolbarButton buttonShowTitle;
        public ToolbarButton buttonShowDepsDescs;
        public JSpinner fieldMarkOccurrence;
        public ToolbarButton buttonShowMarks;

        public ToolBar(String title) {
            super(title);
        }

        /**
         * Selection states come from the view's current spec. The mark spinner is enabled only
         * while marks are shown. Setting the spinner's value can fire its change listener, which
         * writes that same value back to the spec and repaints.
         */
        public void update(Actions actions, IViewElement view) {
            super.update(actions, view);
            PlotRenderingSpec spec = ((PlotBox)view.getModel()).getRenderingSpec().getCurrentSpec();
            buttonMultipleY.setSelected(spec.isMultipleY());
            buttonCommonY.setSelected(spec.isCommonY());
            buttonZeroOffsetY.setSelected(spec.isZeroOffsetY());
            buttonLogX.setSelected(spec.isLogX());
            buttonGrid.setSelected(spec.isGrid());
            buttonDiscreteX.setSelected(spec.isDiscreteX());
            buttonShowTitle.setSelected(spec.isShowTitle());
            buttonShowDepsDescs.setSelected(spec.isShowDepsDescs());
            fieldMarkOccurrence.setEnabled(spec.isShowMarks());
            fieldMarkOccurrence.setValue(spec.getMarkOccurrence());
            buttonShowMarks.setSelected(spec.isShowMarks());
        }
        
    }

    
    /**
     * One Actions instance is created lazily and reused for the life of this controller.
     */
    private class ToolbarController extends DrawingElementView.ToolbarController {
        private Actions actions;
        
        public ToolbarController(ActionContext context, JToolBar oldToolbar) {
            // Passes the host view, the context, the previous toolbar and the toolbar key to the
            // base controller.
            super(PlotBoxView.this, context, oldToolbar, "plot");
        }
        @Override
        protected Actions getActions() {
            if (actions == null)
                actions = new Actions(context);
            return actions;
        }

        protected JToolBar createToolbar(String title) {
            return new ToolBar(title);
        }

        @Override
        protected void updateExistingToolbar() {
            super.updateExistingToolbar();
        	// After the base refresh, the plot buttons and spinner are synced to the current spec.
        	getToolbar().update(getActions(),PlotBoxView.this);
        }

        @Override
        public ToolBar getToolbar() {
            // The cast holds because createToolbar always produces a ToolBar.
            return (ToolBar)toolbar;
        }

        @Override
        public void fillToolbar() {
        	super.fillToolbar();

        	// Reads the actions field directly, so getActions must already have created it before
        	// this point.
        	this.toolbar.addSeparator();
            this.toolbar.add(getToolbar().buttonMultipleY = new ToolbarButton(actions.actionMultipleY));
            this.toolbar.add(getToolbar().buttonCommonY = new ToolbarButton(actions.actionCommonY));
            this.toolbar.add(getToolbar().buttonZeroOffsetY = new ToolbarButton(actions.actionZeroOffsetY));
            this.toolbar.add(getToolbar().buttonLogX = new ToolbarButton(actions.actionLogX));
            this.toolbar.add(getToolbar().buttonGrid = new ToolbarButton(actions.actionGrid));
            this.toolbar.add(getToolbar().buttonDiscreteX = new ToolbarButton(actions.actionDiscreteX));
            this.toolbar.add(getToolbar().buttonShowTitle = new ToolbarButton(actions.actionShowTitle));
            this.toolbar.add(getToolbar().buttonShowDepsDescs = new ToolbarButton(actions.actionShowDepsDescs));
            this.toolbar.addSeparator();
            this.toolbar.add(new ToolbarButton(actions.actionSetVariables));
            this.toolbar.add(new ToolbarButton(actions.actionCustomRanges));
            this.toolbar.addSeparator();
            // The spinner allows 1 to 1000 in steps of 1 and starts at 1. The update call at the
            // end then replaces that start value with the spec's.
            JSpinner spinner = new ToolbarSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
            this.toolbar.add(getToolbar().fieldMarkOccurrence = spinner);
            spinner.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    ((PlotBox)getActiveViews()[0].getModel()).getRenderingSpec().getCurrentSpec().setMarkOccurrence((Integer) getToolbar().fieldMarkOccurrence.getValue());
                    // Only the first active view gets the new occurrence value and the repaint.
                    ViewElement.repaint(getActiveViews()[0].getParent(), context);
                }
            });
            this.toolbar.add(getToolbar().buttonShowMarks = new ToolbarButton(actions.actionShowMarks));
            // Syncs every new control with the first active view's spec before the toolbar is
            // shown.
            getToolbar().update(getActions(), getActiveViews()[0]);
        }
    }
    
    // Popup menu stuff.    
    public JComponent[] getContextMenu(ActionContext context, MouseEvent event) {
        return new ContextMenuController(context).getContextMenu();
    }

    private class ContextMenuController extends ContextMenuControllerBase {
        public ContextMenuController(ActionContext context) {
            super(context);
            new Actions(context);
        }

        protected void createMenu() {
            menu.add(new JSeparator());
            menu.add(new MenuTitle("Plot", PlotBoxView.this.getModel().getIcon()));
            menu.add(new JMenuItem(new AbstractAction("Set ID") {
                public void actionPerformed(ActionEvent e) {
                    // A null answer means the dialog was cancelled and the ID is left alone.
                    // Otherwise the answer is trimmed, and a blank answer clears the ID to null,
                    // so "  p1 " is stored as "p1" and "   " as null.
                    String id = MySwingUtils.askForString(context.getRichView(), "ID", PlotBoxView.this.getModel().getUserId());
                    if (id != null) {
                        id = id.trim();
                        PlotBoxView.this.getModel().setUserID(id.length() > 0 ? id : null);
                    }
                }
            }));
        }
    }
}
