/*
 * Displays one PlotRenderingSpec in a plain Swing component. It wraps the spec in an anonymous
 * PlotBox whose view takes its font, colors and scale from this component. setRenderingSpec puts
 * the plot into a one-element Plots, stores the spec at index 0 of a new PlotsRenderingSpec,
 * copies in the collected style values and creates the view. Painting then sizes the box to the
 * component and draws the view at the origin. Style values stored with setStyleValue reach the box
 * only at the next setRenderingSpec call.
 */
package org.jallerex.plot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.FontFamily;
import org.jallerex.utils.swing.MySwingUtils;

// Plot component.
public class PlotComponent extends JComponent {
    /**
     * The view scales by this factor, and paintPlot divides the pixel size by it. A 400x300 area
     * gives a 40x30 box that draws back at 400x300 pixels.
     */
    private static final int SCALE = 10;
    private PlotBox box;
    private IViewElement view;
    /**
     * Collects style values until setRenderingSpec copies them onto a newly built box.
     */
    private MutableStyle styles = new MutableStyle();
    private PlotRenderingSpec renderingSpec;

    public PlotRenderingSpec getRenderingSpec() {
        return renderingSpec;
    }

    public void setRenderingSpec(PlotRenderingSpec renderingSpec) {
        this.renderingSpec = renderingSpec;
        // Each call replaces both the box and its view, and the previous ones are dropped.
        box = new PlotBox() {

			@Override
			public IViewElement createView(ICompoundViewElement parent,
					IStyles styles) {
				return new PlotBoxView(this, parent, styles) {
					@Override
					public Font getFont(IMeasureContext context) {
						return PlotComponent.this.getFont();
					}
					
					@Override
					public Object getStyleValue(String name,
							IMeasureContext context) {
						// fontName and bold come from the component's font, and foreColor and
						// backColor from its colors. Each falls back to the inherited style value
						// when the component gives null.
						if (name.equals("fontName")) {
							Font sectionFont = getFont(context);
							if (sectionFont != null)
								return new FontFamily(sectionFont.getName());
							return super.getStyleValue(name, context);
						}
						if (name.equals("foreColor")) {
							Color foreground = PlotComponent.this.getForeground();
							if (foreground != null)
								return foreground;
							return super.getStyleValue(name, context);
						}
						if (name.equals("backColor")) {
							Color background = PlotComponent.this.getBackground();
							if (background != null)
								return background;
							return super.getStyleValue(name, context);
						}
						if (name.equals("bold")) {
							Font sectionFont = getFont(context);
							if (sectionFont != null)
								return sectionFont.isBold();
							return super.getStyleValue(name, context);
						}
						return super.getStyleValue(name, context);
					}
					
					@Override
					public boolean isStyleInheritable(String name) {
						// These four names are marked inheritable along with whatever the base
						// view already inherits.
						return ArrayUtils.contains(name, new String[] { "fontName", "bold", "foreColor", "backColor" }) || super.isStyleInheritable(name);
					}
					
					@Override
					public Float getAccumulatedFloatStyleValue(String name, IMeasureContext context) {
						// fontSize comes from the component's font size when a font is set.
						if (name.equals("fontSize")) {
							Font sectionFont = getFont(context);
							return sectionFont != null ? sectionFont.getSize2D()
									: super.getAccumulatedFloatStyleValue(name, context);
						}
						return super.getAccumulatedFloatStyleValue(name, context);
					}
					
					public float getFontSize(IMeasureContext context) {
						// The null context has no effect because the overridden getFont ignores
						// its argument.
						Font sectionFont = getFont(null);
						return sectionFont != null ? sectionFont.getSize2D()
								: getAccumulatedFloatStyleValue("fontSize", context);
					}
					
					@Override
					protected double getScale() {
						return SCALE;
					}
				};
			}
		};

        Plots plots = new Plots();
        plots.add(renderingSpec.getPlot());
        PlotsRenderingSpec plotsSpecs = new PlotsRenderingSpec(plots);
        plotsSpecs.putRenderingSpec(0, renderingSpec);

        box.setRenderingSpec(plotsSpecs);
        box.setPlots(plots);
        for (StyleValue v : styles.values())
        	box.setCustomStyleValue(v);
        // The view has no parent and uses the default style chain's "display" styles.
        view = box.createView(null, RichView.getDefaultStyleChain().createStyles("display"));
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        paintPlot(g, getWidth(), getHeight());
    }
    
    /**
     * Width and height are parameters, so the plot can be drawn at a size other than the
     * component's own. Nothing is drawn beyond the background until setRenderingSpec has built a
     * box.
     */
    public void paintPlot(Graphics g, double w, double h) {
        MySwingUtils.setAntialiasing(g, true);
        MySwingUtils.setTextAntialiasing(g, true);

        super.paintComponent(g);
        if (box != null){
            box.setSize(new Size(w / SCALE, h / SCALE));
            view.draw(Point.ZERO, new DrawContext((Graphics2D) g));
        }
    }

	public void setStyleValue(StyleValue value) {
		styles.putValue(value);
	}
}
