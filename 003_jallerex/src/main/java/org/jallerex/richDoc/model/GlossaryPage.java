/*
 * A read-only page whose content is generated rather than loaded. The XML handler registers a
 * reference whose update fills the page with a title and a description list of every user index
 * entry that has a glossary definition.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import org.jallerex.utils.lang.Serializer;
import org.xml.sax.Attributes;

public class GlossaryPage extends Page {

  public GlossaryPage() {
    super("glossaryPage");
  }

  public static class XmlHandler extends CompoundContentElement.XmlHandlerBase {

    public XmlHandler(final DocumentBuildContext context,
        IStyleElement parent, String tagName, Attributes attributes) {
      super(context, tagName, attributes, (ICompoundContentElement)parent);
      // Building is deferred to the reference update pass, after parsing, instead of happening in
      // this constructor.
      context.getReferences().add(new ElementReference() {
        private GlossaryPage page;
        private Locale locale;

        @Override
        public void update(Serializer serializer) {
          this.page = (GlossaryPage) element;
          this.locale = page.getLocale();
          build();
        }

        private char prevChar;

        private void build() {
          page.addChild(Paragraph.createTitleParagraph(RichViewLoc.ss("glossary", locale)), false);
          final Document document = page.getDocument();
          UserIndex userIndex = document.getExternals().getUserIndex();
          DescriptionList dl = new DescriptionList();
          dl.setClazz("glossary");
          for (IndexEntry entry: userIndex) {
            Section glos = entry.getGlossaryDef(document.getExternals());
            if (glos != null) {
              // Each entry with a definition becomes a dt holding its name, followed by a dd that
              // receives the definition's children.
              final Paragraph dt = entry.getSingleComponentName();
              dt.setTagName("dt");
              dl.addChild(dt);
              final ListItem dd = ListItem.createNewItem("dd", null);
              glos.moveChildrenTo(dd);
              dl.addChild(dd);
            }
          }
          page.addChild(dl);
          page.contentEditableChanged();
        }
      });
    }

    @Override
    protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale) {
      return new GlossaryPage();
    }
  }

  @Override
  public boolean isContentDeletable() {
    return false;
  }

  @Override
  public boolean areChildrenEditable() {
    return false;
  }
}
