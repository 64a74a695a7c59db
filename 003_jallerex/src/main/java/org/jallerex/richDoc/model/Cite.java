/*
 * A citation fragment that points to a bibliography record by refId and shows as "[n]", where n is
 * the record's position in the document's bibliography, counted from one. The index is looked up
 * on each call unless externalize has frozen it for a given document. Record lookup tries the
 * global BibDatabase first and then the document's own list. HTML output wraps the citation in an
 * anchor titled with the record's plain text. The XmlHandler restores refId, falling back to id,
 * and fills the paragraph with the citation text.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import org.jallerex.richDoc.bibliography.BibDatabase;
import org.jallerex.richDoc.bibliography.BibRecord;
import org.jallerex.richDoc.bibliography.IBibRecord;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.CiteView;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class Cite extends ParagraphFragment implements Externalizable {
    public Cite(String tagName, String clazz, IStyleElement parent) {
        super(tagName, clazz, parent);
    }
    
    private Cite(String tagName, String clazz, String id, String userId, IStyleElement parent) {
        super(tagName, clazz, id, userId, parent);
    }
    
    public Cite(String refId, IStyleElement parent) {
        super("cite", parent);
        this.refId = refId;
    }

    @Override
    public Cite clone(CloneContext context) {
        return (Cite)super.clone(context);
    }

    /**
     * Null until externalize is called. Once set, getCiteIndex returns it and no longer looks at
     * the current document.
     */
    private Integer externalizedIndex;
    
    public void externalize(Document doc) {
        externalizedIndex = getCiteIndex(doc);
    }
    
    /**
     * Example: index 2 gives "[3]", and an unresolved index of -1 gives "[#]".
     */
    public String getCiteText() {
        int index = getCiteIndex();
        if (index == -1) {
            return "[#]";
        } else {
            return "["+(index+1)+"]";
        }
    }
    
    public int getCiteIndex() {
        if(externalizedIndex!=null)return externalizedIndex;
        return getCiteIndex(getDocument());
    }

    /**
     * Linear scan that returns the position of the first record whose id equals refId. It returns
     * -1 when there is no document, no bibliography or no match.
     */
    private int getCiteIndex(Document doc) {
        int i = 0;
        if (doc != null && doc.getBibliography() != null) {
            for (IBibRecord b : doc.getBibliography()) {
                if (b.getId().equals(refId)) {
                    return i;
                }
                i++;
            }
            return -1;
        } else {
            return -1;
        }
    }
    
    public IBibRecord getRecord() {
        //Look for global bibliography
    	BibRecord dbRecord = BibDatabase.getInstance().getItemByID(getRefId());
        if (dbRecord != null) {
        	return dbRecord;
        }
        else {
        	Document doc = getDocument();
            if (doc != null && doc.getBibliography() != null) {
                for (IBibRecord b : doc.getBibliography()) {
                    if (b.getId().equals(refId)) {
                        return b;
                    }
                }
            }
            return null;
        }
    }
    
    /**
     * The title is the record's paragraph markup reduced to plain text, or null when the citation
     * does not resolve. The href is always "x". getDocument() must not be null here.
     */
    public void openHtml(WriteHtmlContext context) {
        int index = getCiteIndex();
        Bibliography bib = getDocument().getBibliography();
        String cite;
        if (bib != null && index != -1) {
            IBibRecord bibRecord = bib.get(index);
            cite = Paragraph.fromMarkup(bibRecord.getParagraphText(getLocale())).getText();
        } else {
            cite = null;
        }
        context.getWriter().writeStartElement("a", new String[] {
                "class", "cite",
                "href", "x",
                "title", cite
            });
    }
    
    /**
     * Closes the anchor opened by openHtml, so the two calls must be paired.
     */
    public void closeHtml(XmlWriter writer) {
        writer.writeEndElement("a");
    }

    @Override
    protected void writeStartElementAttributes(WriteXmlContext context) {
        super.writeStartElementAttributes(context);
        // refId is the only attribute added beyond the fragment's own.
        context.getWriter().writeAttributeString("refId", refId);
    }

    public static class XmlHandler extends ParagraphFragment.XmlHandler {
        public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes) {
            super(context, parent, tagName, attributes);
            Cite cite = (Cite)fragment;
            Paragraph para = getParagraph(fragment);
            
            // Older input may carry the reference in "id" instead of "refId".
            cite.refId = attributes.getValue("refId");
            if (cite.refId == null) {
                cite.refId = attributes.getValue("id");
            }
            // Puts the citation text at parse time, such as "[3]" or "[#]", into the paragraph as
            // this fragment's content.
            para.parseLine(cite.getCiteText(), cite);
        }

        @Override
        protected ParagraphFragment createFragment(IStyleElement parent, String tagName, String clazz, String id, String userId, Locale locale) {
            return new Cite(tagName, clazz, id, userId, parent);
        }
    }

    /** ID referencing a bibliography record id. */
    private String refId;
    
    public String getRefId() {
        return refId;
    }

    public static Cite createNew(String refId, String userId, IStyleElement parent) {
        // Each new citation gets a fresh strict unique id.
        Cite cite = new Cite("cite", null, StringUtils.createStrictUniqueToken(), userId, parent);
        cite.refId = refId;
        return cite;
    }

    /**
     * Children are not editable because the text is derived from the index.
     */
    public boolean areChildrenEditable() {
        return false;
    }

    /**
     * Changing refId does not update an externalized index or the text already parsed into the
     * paragraph.
     */
    public void setRefId(String id) {
        refId = id;
        
    }

    public IViewStyleElement createView(IViewStyleElement parent, IStyles styles) {
        return new CiteView(this, parent, styles);
    }
}
