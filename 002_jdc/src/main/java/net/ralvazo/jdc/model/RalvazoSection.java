/*
 * Provides a document section identified by a key. Its title paragraph comes from an explicit
 * title or, when none is set, from a localized string looked up by that key. The key and title
 * travel as XML attributes and the title paragraph itself is not written, so the XML handler
 * rebuilds it on load. A compatibility flag in the write context switches to a plain section tag
 * with a separate title element, and HTML output is bracketed by comments naming the key.
 */
package net.ralvazo.jdc.model;

import java.io.IOException;
import java.util.Locale;

import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class RalvazoSection extends Section {
    public static class XmlHandler extends Section.XmlHandler {
        public XmlHandler(DocumentBuildContext context, IStyleElement parent,
                String qName, Attributes attrs)
        {
            super(context, parent, qName, attrs);
            // The element comes from createElement with the five-argument constructor, which adds
            // no title. So key and title must be set here before createTitlePara builds the
            // paragraph inserted at index 0.
            RalvazoSection sec = (RalvazoSection)element;
            sec.key = attrs.getValue("key");
            sec.title = attrs.getValue("title");
            sec.addChild(0, sec.createTitlePara(), false);
        }

        protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
        {
            return new RalvazoSection(tagName, clazz, id, userId, locale);
        }
    }

    public String getKey() {
        return key;
    }

    /**
     * Read by RalvazoSectionView, which decorates only the section keyed "solution".
     */
    public String key;

    private String title;

    public RalvazoSection() {
        super("ralvazoSection");
    }

    public RalvazoSection(String key, String title) {
        super("ralvazoSection");
        this.key = key;
        this.title = title;
        addChild(createTitlePara());
    }

    @Override
    public void writeHtml(WriteHtmlContext context) throws IOException {
        // For key modp the output is enclosed by begin/section/modp and end/section/modp comments.
        context.getWriter().writeComment("begin/section/"+key);
        super.writeHtml(context);
        context.getWriter().writeComment("end/section/"+key);
    }

    /**
     * Adds no title paragraph; the XML handler inserts one after setting key and title.
     */
    public RalvazoSection(String tagName, String clazz, String id, String userId, Locale locale) {
        super(tagName, clazz, id, userId, locale);
    }

    protected Paragraph createTitlePara() {
        String title1 = title != null? title : MyLocalizable.s(RalvazoSection.class, getLocale(), key);
        return Paragraph.createTitleParagraph(title1);
    }

    @Override
    protected String getXmlTagName(WriteXmlContext context) {
        if (richDocCompatMode(context))
            return "section";
        return super.getXmlTagName(context);
    }

    /**
     * True only when the user value is Boolean.TRUE; a missing or non-Boolean value counts as
     * false.
     */
    public static boolean richDocCompatMode(WriteXmlContext context) {
        return Boolean.TRUE.equals(context.getUserValue(RALVAZO_RICH_DOC_COMPAT));
    }

    public static final String RALVAZO_RICH_DOC_COMPAT = "Ralvazo.RichDocCompat";

    @Override
    protected void writeChildren(WriteXmlContext context) {
        if (richDocCompatMode(context))
            context.getWriter().writeElement("title", XmlWriter.xmlEscape(title != null? title : MyLocalizable.s(RalvazoSection.class, getLocale(), key)));
        // Title paragraphs are skipped in both modes, because the title is carried either by the
        // key and title attributes or by the title element.
        for (IContentElement child : children)
            if (!Paragraph.isSectionTitle(child))
                child.writeXml(context);
    }

    @Override
    protected void writeStartElementAttributes(WriteXmlContext context) {
        super.writeStartElementAttributes(context);
        context.getWriter().writeAttrs("key", key, "title", title);
    }

    @Override
    public IViewElement createView( ICompoundViewElement parent, IStyles styles ) {
        return new RalvazoSectionView( this, parent, styles );
    }
}
