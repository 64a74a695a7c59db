/*
 * Renders SectionProxy nodes in a tree as an icon plus a rich-text label: getCellIcon picks the
 * icon from the node's class and whether it owns a file, and getCellParagraph builds the label
 * from the title and the optional decorated number. Any other value gets the default section icon
 * and an empty paragraph.
 */
package org.jallerex.richDoc.docStructure;

import javax.swing.Icon;

import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.swing.RichFieldTreeRenderer;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.fileExt.FileExtIcons;

public class SectionProxyTreeCellRenderer extends RichFieldTreeRenderer {
    /**
     * When false, the decorated number is never fetched, so labels show only the title, or
     * "untitled" when there is none.
     */
    private boolean showPrefix;
    
    /**
     * The no-argument form shows the number prefix.
     */
    public SectionProxyTreeCellRenderer() {
        this(true);
    }
    public SectionProxyTreeCellRenderer(boolean showPrefix) {
        this.showPrefix = showPrefix;
    }
    
    @Override
    protected Icon getCellIcon(Object value) {
        // Class checks come first, so a "multipageSCO" or "group" node gets its own icon even when
        // it owns a file.
        if(value instanceof SectionProxy) {
            SectionProxy section = (SectionProxy)value;
            if("multipageSCO".equals(section.getClazz())) {
                return ResourceManager.getIcon("sco.png", Section.class);
            } else if("group".equals(section.getClazz())) 
                return FileExtIcons.getFolderIcon();
            else if(section.getParent() != null && !section.getParent().hasFile() && section.hasFile()) {
                // Only the topmost node of a file gets the file icon: it has a file and its parent
                // does not. The root has no parent, so it falls through to the section icon.
                return ResourceManager.getIcon("file.png", Section.class);
            }
        }
        return Section.SECTION_ICON;
    }
    @Override
    protected Paragraph getCellParagraph(Object value) {
        if(value instanceof SectionProxy) {
            SectionProxy proxy = (SectionProxy)value;
            // A null number here makes the branches below behave as if the node had no number. For
            // example, title "Intro" with a number gives the decoded number followed by "Intro",
            // and no title with no number gives "untitled".
            String decoratedNumber = (showPrefix ? proxy.getDecoratedNumber() : null);
            if("backMatter".equals(proxy.getClazz()))
                return Paragraph.fromMarkup("<i>Back Matter</i>");
            else if(proxy.getTitle() == null && decoratedNumber == null)
                return Paragraph.fromMarkup("<i>untitled</i>");
            else if(proxy.getTitle() != null && decoratedNumber != null)
                return Paragraph.fromMarkup(proxy.decodeDecoratedNumber(true) + proxy.getTitle());
            else if(proxy.getTitle() != null)
                return Paragraph.fromMarkup(proxy.getTitle());
            else
                return Paragraph.fromMarkup(decoratedNumber);
        }
        // Values that are not SectionProxy nodes get an empty label.
        return Paragraph.createEmptyParagraph(true);
    }
}
