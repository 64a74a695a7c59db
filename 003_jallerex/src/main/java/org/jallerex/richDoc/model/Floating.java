/*
 * Models a floating block such as a figure or table: child 0 is the title paragraph and child 1 is
 * the content. The class string selects the kind, which drives the HTML order, the proxy type, the
 * icon and the hyperlink text. While loading, the XML handler assigns a number from the build
 * counter when none is set and reads the landscape flag. At the element's end it makes sure a
 * title paragraph comes first. The factory methods add the title and the content in that order.
 */
package org.jallerex.richDoc.model;

import java.io.IOException;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.view.FloatingView;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.lang.StringUtils;
import org.xml.sax.Attributes;

public class Floating extends CompoundContentElement<IContentElement> implements ITitledElement {

  /**
   * The local number shown in the title. It is filled from the build context's counter during
   * loading if it is still null.
   */
  private String number;
  private boolean landscape;

  public Floating(String tagName, String clazz, String id) {
    super(tagName, clazz, id);
  }

  public Floating(String tagName, String clazz, String id, String userId, Locale locale) {
    super(tagName, clazz, id, userId, locale);
  }

  public static class XmlHandler extends ContentElement.XmlHandlerBase {

    public XmlHandler(final DocumentBuildContext context,
        IStyleElement parent, String tagName, org.xml.sax.Attributes attributes) {
      super(context, tagName, attributes, (ICompoundContentElement)parent);
      Floating floating = (Floating) element;
      if (floating.number == null) {
        floating.number = floating.getLocalNumber(context.getCounter());
      }
      // Any value other than the exact string "true", including a missing attribute, gives false.
      floating.landscape = "true".equals(attributes.getValue("landscape"));
    }

    @Override
    protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale) {
      return new Floating(tagName, clazz, id, userId, locale);
    }

    public void endElement(String tag) {
      super.endElement(tag);
      Paragraph title = ((Floating) element).getTitleParagraph();
      // If no title paragraph was read, a new one is inserted at index 0, which keeps the
      // title-then-content layout. A leading paragraph with any tag other than title is rejected.
      if (title == null) {
        ((Floating) element).addChild(0, Paragraph.createTitleParagraph("title"));
      }
      else if (title != null && !"title".equals(title.getTagName())) {
        throw new IllegalArgumentException("title paragraph of floating should have title tag " + title);
      }
    }
  }

  @Override
  protected void writeStartElementAttributes(WriteXmlContext context) {
    super.writeStartElementAttributes(context);
    // The attribute is written only when true, which matches the reader treating a missing
    // attribute as false.
    if (landscape) {
      context.getWriter().writeAttributeString("landscape", "true");
    }
  }

  @Override
  public boolean hasNumber() {
    return true;
  }

  @Override
  public String getLocalNumber() {
    return number;
  }

  @Override
  public void setLocalNumber(String number) {
    this.number = number;
  }

  @Override
  public Icon getIcon() {
    return getType().getIcon();
  }

  /**
   * This replaces child 0, so a title child must already exist. The content stays at index 1.
   */
  public void setTitle(Paragraph title) {
    removeChild(0);
    addChild(0, title);
  }

  @Override
  public String getDecoratedTitle() {
    Paragraph para = getTitleParagraph();
    return (para != null) ? para.getAsMarkup(false, true) : null;
  }

  @Override
  public String getExistingDecoratedNumber() {
    final Paragraph title = getTitleParagraph();
    return title != null ? title.getExistingTitlePrefix() : null;
  }

  @Override
  public String getTitle() {
    Paragraph para = getTitleParagraph();
    // Unlike getDecoratedTitle, this markup has no root tag, leaves out uneditable parts and is
    // externalized.
    return (para != null) ? para.getAsMarkup(new GetMarkupContext().setRootTag(false).setWriteUneditable(false)
        .setExternalize(true)) : null;
  }

  /**
   * Returns null when there are no children or the first child is not a paragraph. The title
   * getters pass that null on.
   */
  public Paragraph getTitleParagraph() {
    return (getChildCount() > 0 && getChild(0) instanceof Paragraph)
        ? (Paragraph) getChild(0) : null;
  }

  @Override
  public void writeHtml(WriteHtmlContext context) throws IOException {
    context.getWriter().writeStartElement("div", new String[] { "align", "center" });
    // Figures put the title below the content, and every other class puts it above. Each part sits
    // in its own single-cell, left-aligned table inside a centred div, followed by an empty
    // paragraph.
    if ("figure".equals(getClazz())) {
      writeHtmlContent(context);
      writeHtmlTitle(context);
    } else {
      writeHtmlTitle(context);
      writeHtmlContent(context);
    }
    context.getWriter().writeElement("p", new String[] {});
    context.getWriter().writeEndElement("div");
  }

  private void writeHtmlContent(WriteHtmlContext context) throws IOException {
    context.getWriter().writeStartElement("table", new String[] {});
    context.getWriter().writeStartElement("tr", new String[] {});
    context.getWriter().writeStartElement("td", new String[] { "align", "left" });
    getContent().writeHtml(context);
    context.getWriter().writeEndElement("td");
    context.getWriter().writeEndElement("tr");
    context.getWriter().writeEndElement("table");
  }

  private void writeHtmlTitle(WriteHtmlContext context) throws IOException {
    context.getWriter().writeStartElement("table", new String[] {});
    context.getWriter().writeStartElement("tr", new String[] {});
    context.getWriter().writeStartElement("td", new String[] { "align", "left" });
    // The element's anchor is enqueued just before the title is written.
    if (hasID()) {
      context.enqueueAnchor(getID());
    }
    getTitleParagraph().writeHtml(context);
    context.getWriter().writeEndElement("td");
    context.getWriter().writeEndElement("tr");
    context.getWriter().writeEndElement("table");
  }

  public static Floating createNewTable(String title) {
    return createNew(Paragraph.createTitleParagraph(title), "table", Table.createNew());
  }

  public static Floating createNewTable(String title, ICompoundContentElement content) {
    return createNew(Paragraph.createTitleParagraph(title), "table", content);
  }

  public static Floating createNew(String title, String clazz, ICompoundContentElement content) {
    return createNew(Paragraph.createTitleParagraph(title), clazz, content);
  }

  /**
   * Adding the title first puts it at index 0 and the content at index 1, the positions the
   * accessors rely on.
   */
  public static Floating createNew(Paragraph title, String clazz, ICompoundContentElement content) {
    Floating floating = new Floating("floating", clazz, null);
    floating.addChild(title);
    floating.addChild(content);
    return floating;
  }

  public static Floating createNewFigure(String title) {
    return createNewFigure(title, Drawing.createNew());
  }

  public static Floating createNewFigure(String title, IContentElement content) {
    return createNewFigure(Paragraph.createTitleParagraph(title), content);
  }

  public static Floating createNewFigure(Paragraph title) {
    return createNewFigure(title, Drawing.createNew());
  }

  public static Floating createNewFigure(Paragraph title, IContentElement content) {
    Floating floating = new Floating("floating", "figure", null);
    floating.addChild(title);
    // A null content leaves only the title child, so there is no child at index 1 until content is
    // added.
    if (content != null)
      floating.addChild(content);
    return floating;
  }

  /**
   * Relies on the layout set up by the factories and the handler: the content is the second child.
   */
  public ICompoundContentElement getContent() {
    return (ICompoundContentElement)getChild(1);
  }

  /**
   * Replaces the child at index 1 in place, so the title stays first.
   */
  public void setContent(ICompoundContentElement element) {
    removeChild(1);
    addChild(1, element);
  }

  public static boolean isFigure(IContentElement element) {
    return element instanceof Floating && "figure".equals(((Floating) element).getClazz());
  }

  public static boolean isTable(IContentElement element) {
    return element instanceof Floating && "table".equals(((Floating) element).getClazz());
  }

  /**
   * Fixed placeholder titles for the two known classes; any other class gives null.
   */
  public String getTargetTitle() {
    if ("figure".equals(getClazz())) {
      return "Figure XX";
    }
    else if ("table".equals(getClazz())) {
      return "Table XX";
    }
    return null;
  }

  @Override
  public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
    return new FloatingView(this, parent, styles);
  }

  @Override
  public String getHyperlinkText(boolean includeName, String morph, Locale locale) {
    // Without a style, the text is a localized word for figures and tables, or the inherited text
    // otherwise. With a style, it is the title paragraph's prefix trimmed of spaces, newlines and
    // non-breaking spaces.
    Style style = getStyle();
    if (style == null) {
      if ("figure".equals(getClazz())) {
        return RichViewLoc.ss("figure", locale);
      }
      else if ("table".equals(getClazz())) {
        return RichViewLoc.ss("table", locale);
      }
      return super.getHyperlinkText(includeName, morph, locale);
    }

    final Paragraph title = getTitleParagraph();
    if (title == null) return null;
    return StringUtils.trim(title.getTitlePrefix(includeName, morph), " \n\u00a0");
  }

  public void setLandscape(boolean landscape) {
    this.landscape = landscape;
  }

  @Override
  public String getTitlePrefix() {
    final Paragraph title = getTitleParagraph();
    return title != null ? title.getTitlePrefix(true) : null;
  }

  public String toString() {
    // Falls back to the inherited text when there is no title paragraph.
    String title = getDecoratedTitle();
    return title != null ? title : super.toString();
  }

  @Override
  public ElementProxyType getType() {
    // Class figure maps to figure, class table to table, and anything else, including null, to the
    // generic floating type.
    if ("figure".equals(getClazz())) {
      return ElementProxyType.figure;
    }
    if ("table".equals(getClazz())) {
      return ElementProxyType.table;
    }
    return ElementProxyType.floating;
  }

}
