/*
 * Merges two paragraphs into one paragraph that marks their differences. Children of both are
 * matched by a longest common subsequence, with elements counted as equal when their serialized
 * markup, including the style wrappers around them, is the same. Matched children are cloned from
 * the first paragraph. Unmatched children between matches are cloned from either side and wrapped
 * in spans named REMOVED for the first paragraph and ADDED for the second. The pa and pb cursors
 * track how far each paragraph has been copied.
 */
package org.jallerex.richDoc.gui;

import java.util.Comparator;

import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.ParagraphFragment;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.algorithms.LongestCommonSubsequence;
import org.jallerex.utils.xml.XmlWriter;

public class ParagraphComparator
{
    private Paragraph p1, p2;
    /**
     * Index of the next child not yet copied from p2 (pb) and from p1 (pa).
     */
    private int pb, pa;
    
    public ParagraphComparator(Paragraph p1, Paragraph p2)
    {
        this.p1 = p1;
        this.p2 = p2;
    }

    public Paragraph compare()
    {
        Paragraph p = Paragraph.createEmptyParagraph();
        LongestCommonSubsequence<IInlineElement> subseq = new LongestCommonSubsequence<IInlineElement>();
        subseq.run(p1.getChildren(), p2.getChildren(), new ElementComparator());
        subseq.removeOrphans();
        int[] ai = subseq.getFirstSequenceIndices();
        int[] bi = subseq.getSecondSequenceIndices();
        // The cursors are reset here, so compare can be run more than once.
        pa = pb = 0;
        // Example: children A,B,C against A,X,C match at 0/0 and 2/2, which gives A, then B
        // removed, then X added, then C.
        for (int c = 0; c < ai.length; c++) {
            int ca = ai[c];
            int cb = bi[c];
            writeDiff(p, ca, cb);
            // A matched child has equal markup on both sides, so its copy is taken from p1.
            IInlineElement child = new CloneContext(p1).register(p1, p).cloneObject(p1.getChild(ca));
            child.setContentParent(null);
            p.addChild(child);
            pa = ca + 1;
            pb = cb + 1;
        }
        // Passing both child counts flushes whatever follows the last match.
        writeDiff(p, p1.getChildCount(), p2.getChildCount());
        return p;
    }

    private void writeDiff(Paragraph p, int ca, int cb)
    {
        for (; pa<ca; pa++) {
            IInlineElement child = new CloneContext(p1).register(p1, p).cloneObject(p1.getChild(pa));
            child.setContentParent(null);
            p.addChild(p.getChildCount(), child, false);
            // The new span takes over the child's former style parent, so the existing formatting
            // is kept inside the removed marker.
            ParagraphFragment removed = new ParagraphFragment("span", "REMOVED", child.getStyleParent());
            child.setStyleParent(removed, false);
        }
        for (; pb<cb; pb++) {
            IInlineElement child = new CloneContext(p2).register(p2, p).cloneObject(p2.getChild(pb));
            child.setContentParent(null);
            p.addChild(p.getChildCount(), child, false);
            ParagraphFragment added = new ParagraphFragment("span", "ADDED", child.getStyleParent());
            child.setStyleParent(added, false);
        }
    }

    private class ElementComparator implements Comparator<IInlineElement>
    {
        private java.util.Hashtable<IInlineElement, String> markupCache = new java.util.Hashtable<IInlineElement, String>();

        public int compare(IInlineElement o1, IInlineElement o2)
        {
            // Relies on the first argument coming from p1 and the second from p2, as each is
            // rendered against its own paragraph.
            return getMarkup(p1, o1).compareTo(getMarkup(p2, o2));
        }

        private String getMarkup(Paragraph p, IInlineElement e)
        {
            String markup = markupCache.get(e);
            if (markup == null) {
                IInlineElement clone = new CloneContext(p).cloneObject(e);
                java.io.StringWriter swriter = new java.io.StringWriter();
                XmlWriter writer = new XmlWriter(new java.io.PrintWriter(swriter), false, false);
                WriteXmlContext context = new WriteXmlContext(writer);
                // Uneditable parts and formatting whitespace are left out, so only content and
                // styling decide equality.
                context.setWriteUneditable(false);
                context.setFormat(false);
                // A temporary root element holds the style tags and the element together; it is
                // stripped off again below.
                writer.writeStartElement("t");
                open(e.getStyleParent(), context);
                e.writeXml(context);
                close(e.getStyleParent(), context);
                writer.writeEndElement("t");
                writer.flush();
                markup = XmlWriter.removeRootElement(swriter.toString());
                markupCache.put(clone, markup);
            }
            return markup;
        }

        private void open(IStyleElement e, WriteXmlContext context)
        {
            if (!(e instanceof IContentElement)) {
                open(e.getStyleParent(), context);
                e.openXml(context);
            }
        }

        private void close(IStyleElement e, WriteXmlContext context)
        {
            if (!(e instanceof IContentElement)) {
                e.closeXml(context);
                close(e.getStyleParent(), context);
            }
        }
    }
}
