/*
 * An inline, unbreakable footnote whose body lives in its own Page. The XML body is the page's
 * body, cloning also clones the page, and during loading every nested object is built into that
 * page through the document's object registry.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.FootnoteView;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class Footnote extends ContentElement implements IInlineElement {

  private Page page;

  public Footnote() {
    super("footnote");
  }

  @Override
  public boolean isBreakable() {
    return false;
  }

  @Override
  public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
    return new FootnoteView(this, parent);
  }

  @Override
  public Footnote clone(CloneContext context) {
    Footnote clone = (Footnote) super.clone(context);
    // Needs page to be set, as createNew does; the no-argument constructor alone leaves it null.
    clone.page = this.page.clone(context);
    return clone;
  }

  public static Footnote createNew() {
    Footnote footnote = new Footnote();
    footnote.page = new Page(null);
    return footnote;
  }

  public Page getPage() {
    return page;
  }

  @Override
  protected void writeXmlBody(WriteXmlContext context) {
    page.writeXmlBody(context);
  }

  public static class XmlHandler extends ContentElement.XmlHandlerBase {

    public XmlHandler(DocumentBuildContext context,
        IStyleElement parent, String tagName,
        Attributes attributes) {
      // The compound-content owner is found among the style ancestors. When the direct parent is
      // not compound content, that parent is still attached as the style parent.
      super(context, tagName, attributes, ContentElement.getStyleAncestorOfType(parent, ICompoundContentElement.class));
      if (!(parent instanceof ICompoundContentElement)) {
        element.setStyleParent(parent, true);
      }
    }

    @Override
    protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale) {
      // Built with createNew so the page exists before child objects arrive. The tag, class, id
      // and locale passed in are not used.
      Footnote footnote = Footnote.createNew();
      return footnote;
    }

    @Override
    protected boolean acceptsObject(String tagName) {
      return true;
    }

    @Override
    protected IElementHandler createObjectHandler(String tagName, Attributes attributes) {
      return context.getDocument().getObjectRegistry().createHandler(context, tagName, attributes, ((Footnote)element).page);
    }
  }
}
