/*
 * Draws a section as SectionView does, then adds a thin rule at the top of a box around the title
 * text. needsDrawing limits this to a printing or null context, the key "solution", and a first
 * child that is a ParagraphView.
 */
package net.ralvazo.jdc.model;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.util.Set;

import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.CoordinateTransformer;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IInlineViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.ParagraphView;
import org.jallerex.richDoc.view.SectionView;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Vector;

public class RalvazoSectionView extends SectionView {
    public RalvazoSectionView(Section contentElement, ICompoundViewElement parent, IStyles styles) {
        super(contentElement, parent, styles);
    }

    @Override
    public RalvazoSection getModel() {
        return (RalvazoSection)super.getModel();
    }

    @Override
    public void drawParts(Point offset, Set<IViewElement> hiddenElements, CoordinateTransformer tr,
            DrawContext context) {
        super.drawParts(offset, hiddenElements, tr, context);
        Graphics2D g = context.getGraphics();

        // paint decoration
        ParagraphView title = (ParagraphView)getChild(0);
        Rectangle b = title.getAbsoluteBounds();
        IInlineViewElement titleText = title.getChild(0);
        b = b.move(new Vector(0, titleText.getLocation().getY()));
        b = b.setHeight(titleText.getSize().getHeight());
        float fs = getFontSize(context);
        b = b.inflate(fs/4, fs/4);
        // Shifts the box to the origin and then to the transformed top-left corner, so only its
        // position is transformed, not its size.
        Rectangle paintRect = b.move(b.getTopLeft().neg()).move(tr.transform(b.getTopLeft()));
        g.setStroke(new BasicStroke(0.33f));
        g.draw(paintRect.getTopEdge().toAwt());
    }

    @Override
    public boolean needsDrawing( IMeasureContext context ) {
        return (context == null || context.isPrinting()) &&
        "solution".equals(getModel().getKey()) &&
        getChildCount() > 0 && getChild(0) instanceof ParagraphView;
    }
}
