/*
 * Batch fixer that turns plain arrow links in every animation drawing into force-class links. main
 * runs the inherited directory walk, fixDrawing picks out the Link elements of each drawing, and
 * fixLink rewrites them.
 */
package net.ralvazo.jdc.addOns;

import java.io.IOException;

import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.drawing.model.Link;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.utils.awt.ArrowStyle;

public class FixForceAndVelocityArrows extends AnimationBatchFixer {

    public static void main(String[] args) throws IOException {
        new FixForceAndVelocityArrows().run();
    }

    @Override
    protected void fixDrawing(Drawing drawing) {
        for(IDrawingElement e : drawing) {
            if(e instanceof Link) {
                fixLink((Link)e);
            }
        }
    }

    private void fixLink(Link e) {
        // Only links whose custom arrowEndStyle is full or unset are changed; their custom value
        // is cleared and the class set to force, and any other arrow style is left alone.
        if(e.getCustomStyleValue("arrowEndStyle") == ArrowStyle.full || e.getCustomStyleValue("arrowEndStyle") == null) {
            e.setCustomStyleValue(new StyleValue("arrowEndStyle", null));
            e.setClazz("force");
        }
    }
}
