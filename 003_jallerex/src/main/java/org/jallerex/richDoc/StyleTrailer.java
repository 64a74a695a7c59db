/*
 * Draws a one-line page header or footer whose left and right texts come from templates stored in
 * a Style, keyed by odd or even page. measure() builds the texts for a page, and if either is
 * non-blank it caches the root view's font, its metrics and a line height, then reserves two
 * lines. draw() depends on those cached values, so measure() must run first for the same page; a
 * measured height of zero makes draw() do nothing. Templates are expanded with the page number,
 * the document title and the enclosing section title.
 */
package org.jallerex.richDoc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.StringUtils;

public class StyleTrailer implements PrintTrailer {

    /**
     * Height of one text line, taken from the bounds of "x" in measure(); used for the baselines
     * and the decoration line.
     */
    private double textHeight;
    /**
     * Zero when the last measured page had no visible trailer text; draw() treats zero as "skip".
     */
    private double trailerHeight;
    private Font font;
    private FontMetrics fm;
    private Style style;

    public StyleTrailer(Style style) {
        this.style = style;
    }

    /**
     * Values that template placeholders can refer to for one page.
     */
    public static class TrailerContext {
        public int pageIndex;
        private String subTitle;
        private String title;

        public TrailerContext(int pageIndex, String title, String subTitle) {
            super();
            this.pageIndex = pageIndex;
            this.title = title;
            this.subTitle = subTitle;
        }
    }

    public void draw(Graphics2D graphics, double width, Point location, int pageIndex, IViewElement element) {
        if (trailerHeight == 0) {
            return;
        }
        // pageIndex is zero-based, so index 0 (printed as page 1) counts as odd and reads the
        // "odd" style keys.
        boolean odd = pageIndex % 2 == 0;
        String decoration = (String)style.getValue(getEOPrefix(odd) + "Decoration");

        graphics.setFont(font);
        graphics.setColor(Color.BLACK);
        drawDecoration(graphics, width, location, decoration);

        String title = getTitle(element.getModel());
        String subTitle = getSubTitle(element.getModel());
        TrailerContext context = new TrailerContext(pageIndex, title, subTitle);

        String leftString = getLeftString(odd, context);
        if (leftString != null) {
            // The baseline sits one descent above the bottom of the first line, so descenders stay
            // inside it.
            graphics.drawString(leftString, (float)location.getX(), (float)(location.getY() + textHeight -
                fm.getDescent()));
        }

        String rightString = getRightString(odd, context);
        if (rightString != null) {
            // Right-aligned: the x position is the right edge minus the width the string measures
            // in this graphics context.
            graphics.drawString(rightString,
                (float)(location.getX() + width - fm.getStringBounds(rightString, graphics).getWidth()),
                (float)(location.getY() + textHeight - fm.getDescent()));
        }
    }

    protected void drawDecoration(Graphics2D graphics, double width, Point location, String decoration) {
        if ("bottomLine".equals(decoration)) {
            drawLineDecoration(graphics, width, location);
        }
    }

    protected void drawLineDecoration(Graphics2D graphics, double width, Point location) {
        graphics.setStroke(new BasicStroke(0.25f));
        // Draws a 0.25-wide stroke along the bottom edge of the first text line, which still lies
        // inside the two-line trailer.
        graphics.draw(new Rectangle(location, new Size(width, textHeight)).getBottomEdge().toAwt());
    }

    private String getEOPrefix(boolean odd) {
        return odd ? "odd" : "even";
    }

    /**
     * Copies text and replaces each {name} with interpretValue(name); for example "Page {page}"
     * with pageIndex 2 gives "Page 3". An unclosed brace takes the rest of the string as the name.
     * A null template yields null, which draw() skips.
     */
    private String interpretTemplate(String value, TrailerContext context) {
        if (value == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        if (value == null) {
            return null;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '{') {
                int j = i + 1;
                if (j != value.length() && value.charAt(j) != '{') {
                    while (j < value.length() && value.charAt(j) != '}') {
                        j++;
                    }
                    String name = value.substring(i + 1, j);
                    builder.append(interpretValue(name, context));
                    i = j;
                    continue;
                }
                else {
                    // "{{" yields a literal '{'
                    builder.append(c);
                    // Skips the second brace so it is not read as the start of a placeholder.
                    i++;
                    continue;
                }
            }
            else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    private String interpretValue(String key, TrailerContext context) {
        if (key.equals("page")) {
            return String.valueOf(context.pageIndex + 1);
        }
        if (key.equals("title")) {
            return context.title != null ? context.title : "";
        }
        if (key.equals("subTitle")) {
            return context.subTitle != null ? context.subTitle : "";
        }
        // Unknown placeholder names show as "??" rather than failing.
        return "??";
    }

    protected String getLeftString(boolean odd, TrailerContext context) {
        return style != null ? interpretTemplate((String)style.getValue(getEOPrefix(odd) + "Left"), context) : "";
    }

    protected String getRightString(boolean odd, TrailerContext context) {
        return style != null ? interpretTemplate((String)style.getValue(getEOPrefix(odd) + "Right"), context) : "";
    }

    private String getTitle(IContentElement element) {
        Document document = ContentElement.getDocument(element);
        // Newlines in the title become two spaces so the title fits on the single trailer line.
        return StringUtils.simpleReplace(document.getTitlePlain(), "\n", "  ");
    }

    /**
     * Climbs the content parents, and each Section passed on the way overwrites prevTitle with its
     * own title. The climb stops at the element whose parent is the Document, and that element's
     * own title is not used. With Document > A > B > paragraph, the result is B's title; a
     * paragraph directly in A gives null.
     */
    private String getSubTitle(IContentElement element, String prevTitle) {
        if (element.getContentParent() instanceof Document) {
            return prevTitle;
        }
        if (element instanceof Section) {
            return getSubTitle(element.getContentParent(), ((Section)element).getTitlePlain());
        }
        return getSubTitle(element.getContentParent(), prevTitle);
    }

    private String getSubTitle(IContentElement element) {
        return getSubTitle(element, null);
    }

    public double measure(Graphics2D graphics, IViewElement rootView, int pageIndex, IViewElement element) {
        boolean odd = pageIndex % 2 == 0;
        String title = getTitle(element.getModel());
        String subTitle = getSubTitle(element.getModel());
        TrailerContext context = new TrailerContext(pageIndex, title, subTitle);
        String leftString = getLeftString(odd, context);
        String rightString = getRightString(odd, context);
        // Both texts blank, or no style at all, means no trailer for this page; the font is not
        // looked up.
        if ((leftString == null || leftString.trim().length() == 0)
            && (rightString == null || rightString.trim().length() == 0)) {
            trailerHeight = 0;
            return 0;
        }
        font = rootView.getFont(null);
        fm = graphics.getFontMetrics(font);
        textHeight = fm.getStringBounds("x", graphics).getHeight();
        // The second line is left empty, as space between the trailer and the page body; for
        // example a 12-point line height reserves 24.
        trailerHeight = textHeight * 2;
        return trailerHeight;
    }

    public double getHeight() {
        return trailerHeight;
    }

}
