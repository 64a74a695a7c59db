/*
 * Describes one new-document template and draws it as a large list icon. load uses one name both
 * for the DocumentClass and for the XML resource, which it parses into decoration lines, a type
 * and an icon name. getIcon returns a fixed 200x220 icon that paints a selection gradient, the
 * resource image, the slanted decoration lines, and the localized title and subtitle. The context
 * passed to getIcon must be a RendererContext whose component is a JList.
 */
package org.jallerex.richDoc.gui.wizNew;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.UIManager;

import org.jallerex.richDoc.model.DocumentClass;
import org.jallerex.richDoc.model.RichViewLoc;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.ContextIconProvider;
import org.jallerex.utils.lang.RendererContext;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class NewDocumentTemplate implements ContextIconProvider {

    private NewDocumentTemplate(DocumentClass clazz) {
        this.clazz = clazz;
    }

    public static NewDocumentTemplate load(String name) {
        NewDocumentTemplate tpl = new NewDocumentTemplate(DocumentClass.valueOf(name));
        // tpl.new Handler binds the parser to tpl, so parsed values go straight into that
        // template's fields.
        RecursiveDescentSaxHandler.parse(ResourceManager.getInputStream(name + ".xml", NewDocumentTemplate.class),
                tpl.new Handler());
        return tpl;
    }

    private class Handler extends ElementHandlerAdapter {
        @Override
        public IElementHandler startChildElement(String tagName, Attributes attributes) {
            // The root element must be template; any other root tag throws.
            if ("template".equals(tagName))
                return new ElementHandlerAdapter() {
                    @Override
                    public IElementHandler startChildElement(String tagName, Attributes attributes) {
                        if ("line".equals(tagName))
                            lines.add(new Line(attributes.getValue("text"), Integer.parseInt(attributes.getValue("size")) - 1));
                        else if ("type".equals(tagName))
                            type = attributes.getValue("value");
                        else if ("icon".equals(tagName))
                            iconName = attributes.getValue("name");
                        else if ("title".equals(tagName))
                            throw unexpectedTag(tagName);
                        return NOP;
                    }
                };
            else
                throw unexpectedTag(tagName);
        }
    }

    public Icon getIcon(Object context) {
        // The icon keeps this context, so its selected state is the one captured when getIcon was
        // called.
        final RendererContext rc = (RendererContext) context;
        final Icon icon = ResourceManager.safeGetIcon(iconName + ".png", getClass());
        return new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g;
                MySwingUtils.setTextAntialiasing(g, true);
                if (rc.isSelected()) {
                    // Cyclic gradient from the component background at the top-left to the list
                    // selection color at the right edge, half-way down.
                    g2.setPaint(new GradientPaint(x, y, rc.getComponent().getBackground(), x + getIconWidth(), y + getIconHeight() / 2, UIManager.getColor("List.selectionBackground"), true));
                    g.fillRect(x,y, getIconWidth(), getIconHeight());
                }

                icon.paintIcon(c, g, x + OFFSET, y);
                // Each block is drawn after translating to the icon origin; the saved transform is
                // restored in between, so the two translations don't add up.
                AffineTransform t = g2.getTransform();
                g.translate(x, y);
                paintDecorations(g2, c.getLocale());
                g2.setTransform(t);
                g.translate(x, y);
                paintDesc((Graphics2D) g, rc, c.getLocale());
                g2.setTransform(t);
            }

            public int getIconWidth() {
                return LARGE_WIDTH;
            }

            public int getIconHeight() {
                return LARGE_HEIGHT;
            }
        };
    }

    protected String getTitle(Locale locale) {
        return getClazz().getTitle(locale);
    }

    protected String getSubTitle(Locale locale) {
        return MyLocalizable.s(getClass(), locale, getClazz().toString() + "Title");
    }

    protected void paintDesc(Graphics2D g2, RendererContext rc, Locale locale) {
        JList list = (JList) rc.getComponent();
        g2.setColor(rc.isSelected() ? list.getSelectionForeground() : list.getForeground());
        g2.setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD));
        int lh = MathUtils.round(g2.getFont().getSize() * 1.5);
        int y = SMALL_SIZE + lh, x = OFFSET;
        g2.drawString(getTitle(locale), x, y);

        g2.setFont(UIManager.getFont("Label.font").deriveFont(Font.PLAIN));

        y += lh;

        for (String s : getSubTitle(locale).split("/")) {
            g2.drawString(s, x, y);
            y += MathUtils.round(g2.getFont().getSize() * 1.2);
        }

    }

    protected void paintDecorations(Graphics2D g, Locale locale) {
        // The first baseline is at (70, 30) relative to the icon.
        int y = 2 * 15, x = OFFSET + 60;
        double shear = 0.25;
        g.setColor(Color.BLACK);

        // article and presentation rotate the whole block by 0.2 radians around that point and use
        // a weaker shear of 0.15 instead of 0.25.
        if ("article".equals(type) || "presentation".equals(type)) {
            g.rotate(0.2, x, y);
            shear = 0.15;
        }

        for (Line line : lines) {
            Font f = new Font("Dialog", Font.BOLD, SIZES[line.size]);
            // Condenses the glyphs horizontally to 80% width; getSize keeps the nominal size used
            // for line spacing.
            f = f.deriveFont(AffineTransform.getScaleInstance(0.8, 1));
            g.setFont(f);
            AffineTransform oldT = g.getTransform();
            // The shear is applied per line and undone by restoring oldT, so it does not compound
            // from line to line; a size-1 line moves the next baseline down 20.
            g.shear(0.0, shear);
            String text = localize(line.text, locale);
            g.drawString(text, x, y);
            y += f.getSize();
            g.setTransform(oldT);
        }
    }

    /**
     * Takes one key found between braces by getBetween and looks it up in RichViewLoc; when that
     * returns the key unchanged, this class's own localization is used. The placeholder "{key}" is
     * then replaced in the text.
     */
    private String localize(String text, Locale locale) {
        String key = StringUtils.getBetween(text, "{", "}");
        if (key != null) {
            String localized = RichViewLoc.ss(key, locale);
            if (localized.equals(key))
                localized = MyLocalizable.s(getClass(), locale, key);
            text = StringUtils.simpleReplace(text, "{" + key + "}", localized);
        }

        return text;
    }

    /**
     * Point sizes, indexed by Line.size.
     */
    private static final int[] SIZES = new int[] { 20, 16, 12 };

    private static class Line {
        public Line(String text, int size) {
            this.text = text;
            this.size = size;
        }

        private String text;
        private int size;

    }

    private ArrayList<Line> lines = new ArrayList<Line>();
    private String type;
    private String iconName;
    private DocumentClass clazz;

    /**
     * Vertical offset at which paintDesc starts the title.
     */
    private static final int SMALL_SIZE = 160;
    private static final int LARGE_WIDTH = 200;
    private static final int LARGE_HEIGHT = 220;

    private static final int OFFSET = 10;

    /**
     * Leaves clazz null and the lines empty.
     */
    public NewDocumentTemplate() {}

    public DocumentClass getClazz() {
        return clazz;
    }
}
