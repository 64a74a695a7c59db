/*
 * A table cell that is a Page holding content, placed in the table grid by its upper-left corner
 * and its column and row spans. It writes document XML with fill, span and valign attributes only
 * when they differ from their defaults. It writes HTML as a td whose alignment, visibility and
 * borders come from the cell, its row, its column and the parent Table's border spec. The nested
 * XmlHandler reads the attributes back while parsing and makes the TableRow the style parent.
 * setUpperLeftCorner must run before range, occupancy, HTML or toString calls, because they all
 * read the corner directly.
 */
package org.jallerex.richDoc.model;

import java.awt.Dimension;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.math.model.IMath;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.CellView;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class Cell extends Page implements ICell<IContentElement> {
    /**
     * Grid slot of the cell's top-left corner: x is the column and y the row, counted from zero,
     * as toString's plus(1, 1) and the last-column test in writeHtml show. Null until
     * setUpperLeftCorner is called.
     */
    private IntPoint upperLeftCorner;
    /**
     * Span defaults are 1, and a span of 1 is left out of the XML.
     */
    private int rowSpan = 1;
    private int colSpan = 1;
    private double fill=0.0;

    /**
     * Set through setColumn. isInHiddenColumn reads it, and clone maps it through the clone
     * context.
     */
    private TableColumn column;
    
    @Override
    public void setColumn(TableColumn column) {
        this.column = column;
    }

    public TableColumn getColumn() {
        return column;
    }
    
    /**
     * Standard cell constructor.
     */
    public Cell() {
        super("td");
    }

    public Cell(IContentElement element) {
        super("td");
        addChild(element, false);
    }

    /**
     * Creates new cell.
     * @param styleParent The cell's style parent; ignored if it is a content element.
     */
    public Cell(IStyleElement styleParent) {
        super("td");
        if (!(styleParent instanceof IContentElement)) {
            this.styleParent = styleParent;
        }
    }

    /**
     * Creates new cell with tag, class, ids and locale.
     * @param tagName
     * @param clazz
     * @param id
     * @param userId
     * @param locale
     */
    protected Cell(String tagName, String clazz, String id, String userId, Locale locale) {
        super(tagName, clazz, id, userId, locale);
    }

    /**
     * Writes only non-default values, so a plain cell gets a bare tag; for example fill 0.5 adds
     * fill="0.5". XmlHandler reads fill, colspan and rowspan back.
     */
    @Override
    protected void writeStartElementAttributes(WriteXmlContext context) {
        super.writeStartElementAttributes(context);
        if (fill != 0.0) {
            context.getWriter().writeAttributeString("fill", String.valueOf(fill));
        }
        if (colSpan != 1) {
            context.getWriter().writeAttributeString("colspan", String.valueOf(colSpan));
        }
        if (rowSpan != 1) {
            context.getWriter().writeAttributeString("rowspan", String.valueOf(rowSpan));
        }
        // Top is treated as the default vertical alignment, so only other values are written.
        VerticalAlignment va = getCustomStyleValue("verticalAlignment", VerticalAlignment.top);
        if (va != VerticalAlignment.top) {
            context.getWriter().writeAttributeString("valign", va.toString());
        }
    }
    
    /**
     * Cell background fill.
     * @param fill Fill 0.0 to 1.0.
     */
    public Cell setFill(double fill) {
        this.fill = fill;
        return this;
    }
    
    /**
     * Cell background fill.
     * @return Fill 0.0 to 1.0.
     */
    public double getFill() {
        return fill;
    }
    
    @Override
    public Table getContentParent() {        
        return (Table) super.getContentParent();
    }
    
    @Override
    public void writeHtml(WriteHtmlContext context) throws IOException {
        // The content parent must be a Table; getContentParent casts it without a check.
        Table table = getContentParent();
        HorizontalAlignment ha = getHorizontalAlignment();
        VerticalAlignment va = getVerticalAlignment();
        XmlWriter writer = context.getWriter();
        writer.writeStartElement("td", XmlContentType.MIXED, new String[0]);
        // The cell is marked noDisplay if its own visible style is false or if its column is
        // hidden.
        if (!getCustomStyleValue("visible", true) || isInHiddenColumn()) {
            writer.writeAttributeString("class", "noDisplay");
        }
        
        // va is the cell's own alignment or, failing that, its row's; it may be null, and then no
        // valign is written.
        if(va!=null){
            writer.writeAttributeString("valign", va.toString());
        }
        
        // Decimal alignment is written as right. A null alignment falls back to center when the
        // table's class is "center" and to left otherwise.
        if(ha==HorizontalAlignment.decimal)ha=HorizontalAlignment.right;
        if (ha == null) {
            if ("center".equals(table.getClazz())) {
                ha = HorizontalAlignment.center;
            } else {
                ha = HorizontalAlignment.left;
            }
        }
        
        writer.writeAttributeString("align", ha.toString());
        
        // The border set is rebuilt from the table's spec on every call, sized cols x rows.
        TableBorders borders = getBorders(context);
        // Left and top borders are the grid lines that meet at the cell's own corner.
        String leftBorder=getHtmlBorderStyle(borders.getBorder(upperLeftCorner, TableBorder.Orientation.vertical));
        String topBorder=getHtmlBorderStyle(borders.getBorder(upperLeftCorner, TableBorder.Orientation.horizontal));
        // right and bottom borders are only written by cells on the last column or row
        String rightBorder = (upperLeftCorner.getX()+colSpan==table.getCols())?
                getHtmlBorderStyle(borders.getBorder(new IntPoint(table.getCols(),upperLeftCorner.getY()), TableBorder.Orientation.vertical))
                :null;
        String bottomBorder = (upperLeftCorner.getY()+rowSpan==table.getRows())?
                getHtmlBorderStyle(borders.getBorder(new IntPoint(upperLeftCorner.getX(), table.getRows()), TableBorder.Orientation.horizontal))
                :null;
        // Each border part already ends with "; " from getHtmlBorderStyle, so the parts join into
        // one valid CSS string.
        if (topBorder != null || bottomBorder != null || leftBorder != null || rightBorder != null) {
            writer.writeAttributeString("style",
                    (leftBorder != null ? "border-left: " + leftBorder : "")+
                    (rightBorder!=null?"border-right: "+rightBorder:"")+
                    (topBorder!=null?"border-top: "+topBorder:"")+
                    (bottomBorder!=null?"border-bottom: "+bottomBorder:"")                    
                );
        }
        // HTML uses the colSpan/rowSpan spelling and writes only spans above 1.
        if (colSpan > 1) {
            writer.writeAttributeString("colSpan", "" + colSpan);
        }
        if (rowSpan > 1) {
            writer.writeAttributeString("rowSpan", "" + rowSpan);
        }
        
        // An empty cell gets a single non-breaking space instead of its children, so the td still
        // has text content.
        if (isEmptyContent(this)) {
            writer.writeString("\u00a0");
        } else {
            super.writeHtml(context);
        }
                
        writer.writeEndElement("td");
    }

    /**
     * A null column never hides the cell. A column hides it if its class is "hidden" or its
     * visible style is false.
     */
    private boolean isInHiddenColumn() {
        TableColumn c = getColumn();
        return (c != null) && (
                ("hidden".equals(c.getClazz())) || 
                (!c.getCustomStyleValue("visible", true)));
    }

    /**
     * Maps a border to CSS: style name "double" gives "3px double black; ", "red" gives "1px solid
     * red; ", any other name gives "1px solid black; ", and a null border gives null.
     */
    private String getHtmlBorderStyle(TableBorder border) {
        if(border==null)return null;
        String color = "black";
        if("red".equals(border.getStyleName()))color="red";
        if("double".equals(border.getStyleName()))return "3px double "+color+"; ";
        return "1px solid "+color +"; ";
    }

    private TableBorders getBorders(WriteHtmlContext context){
        Table table = getContentParent();        
        return TableBorders.fromString(getBorderSpec(), context.getRichView().getStyles(RichView.StyleCategory.HTML), new Dimension(table.getCols(),table.getRows()));
    }
    
    /**
     * Precedence: the table's custom "border" style value, which is cast to String, then class
     * "head" as "H1", class "border" as "all", otherwise null.
     */
    private String getBorderSpec() {
        MutableStyle style = getContentParent().getCustomStyle();
        if(style!=null&&style.getValue("border")!=null){
            return (String)style.getValue("border").getValue();
        }
        if ("head".equals(getContentParent().getClazz())) {
            return "H1";
        } else if ("border".equals(getContentParent().getClazz())) {
            return "all";
        } else {
            return null;
        }
    }
    
    /**
     * Return true if content is empty.
     * @param element
     * @return
     */
    private static boolean isEmptyContent(IContentElement element) {
        if (element instanceof Paragraph) {
            return isEmptyContent((Paragraph)element);
        } else if (element instanceof Drawing) {
            return false;
        } else if (element instanceof IMath) {
            return false;
        } else if (element instanceof ICompoundContentElement<?>) {
            ICompoundContentElement<?> compound = (ICompoundContentElement<?>)element;
            for (int i = 0; i < compound.getChildCount(); i++) {
                if (!isEmptyContent(compound.getChild(i))) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }
    
    /**
     * Returns true if paragraph contains nothing visible.
     * @param paragraph
     * @return
     */
    private static boolean isEmptyContent(Paragraph paragraph) {
        // Spaces, breaks and zero-length words are ignored. The first word with text, or any child
        // of another type, makes the paragraph non-empty.
        for (int i = 0; i < paragraph.getChildCount(); i++) {
            IContentElement child = paragraph.getChild(i);
            if (child instanceof Space) {
                
            } else if (child instanceof Break) {
                
            } else if (child instanceof Word) {
                if (((Word)child).getText().length() > 0) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public IntRange getColumnRange() {
        // Example: corner (2,0) with colSpan 3 gives the column range 2 to 5.
        return new IntRange(upperLeftCorner.getX(), upperLeftCorner.getX()+colSpan);
    }

    @Override
    public IntRange getRowRange() {
        return new IntRange(upperLeftCorner.getY(), upperLeftCorner.getY()+rowSpan);
    }

    public boolean isSection() {
        return false;
    }

    public final int getColSpan() {
        return colSpan;
    }

    public final int getRowSpan() {
        return rowSpan;
    }

    /**
     * Lists every grid slot the cell covers. Example: corner (1,2) with colSpan 2 and rowSpan 1
     * gives {(1,2), (2,2)}.
     */
    public HashSet<IntPoint> getOccupiedCells() {
        HashSet<IntPoint> set = new HashSet<IntPoint>();
        for (int j = 0; j < rowSpan; j++) {
            for (int i = 0; i < colSpan; i++) {
                set.add(upperLeftCorner.plus(i, j));
            }
        }
        return set;
    }

    /**
     * The span setters do not check their value and do not update the table or the corner.
     */
    public final Cell setColSpan(int colSpan) {
        this.colSpan = colSpan;
        return this;
    }

    public final Cell setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
        return this;
    }

    public final void setUpperLeftCorner(IntPoint upperLeftCorner) {
        this.upperLeftCorner = upperLeftCorner;
    }

    public final IntPoint getUpperLeftCorner() {
        return upperLeftCorner;
    }

    /**
     * Loaded once for the class and shared by all cells.
     */
    private static Icon icon = ResourceManager.getIcon("cell.png", Cell.class);
    public Icon getIcon() {
        return icon;
    }

    public static class XmlHandler extends Page.XmlHandler {
        private TableRow<Cell> row;

        public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes) {
            // The base handler is given the nearest compound style ancestor of parent. The next
            // lines then require parent to be a TableRow and make it the cell's style parent.
            super(context, tagName, attributes, ContentElement.getStyleAncestorOfType(parent, ICompoundContentElement.class));
            row = (TableRow<Cell>)parent;
            Cell cell = (Cell)element;
            cell.setStyleParent(row, false);
            String colSpan = attributes.getValue("colspan");
            if (colSpan != null) {
                // Integer.parseInt throws NumberFormatException on a non-numeric span, and the
                // parse fails.
                cell.colSpan = Integer.parseInt(colSpan);
            }
            String rowSpan = attributes.getValue("rowspan");
            if (rowSpan != null) {
                cell.rowSpan = Integer.parseInt(rowSpan);
            }
            String fill = attributes.getValue("fill");
            if (fill != null) {
                cell.fill = Double.parseDouble(fill);
            }
            try {
                // "alignment" takes precedence over "horizontalAlignment". An unknown enum name is
                // swallowed, so the alignment stays unset.
                if (attributes.getValue("alignment")!=null) {
                    cell.setHorizontalAlignment(HorizontalAlignment.valueOf(attributes.getValue("alignment")));
                } else if (attributes.getValue("horizontalAlignment")!=null) {
                    cell.setHorizontalAlignment(HorizontalAlignment.valueOf(attributes.getValue("horizontalAlignment")));
                }
            } catch (Throwable e) {
            }
            try {
                if (attributes.getValue("verticalAlignment")!=null) {
                    cell.setVerticalAlignment(VerticalAlignment.valueOf(attributes.getValue("verticalAlignment")));
                }
            } catch (Throwable e) {
            }
        }

        /**
         * Supplies the Cell that the constructor above casts back out of element.
         */
        @Override
        protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale) {
            Cell cell = new Cell(tagName, clazz, id, userId, locale);
            return cell;
        }
    }

    /**
     * Returns the cell's own custom value, else its row's custom value, else null. The style
     * parent must be a TableRow for the cast to work.
     */
    @Override
    public VerticalAlignment getVerticalAlignment() {
        VerticalAlignment custom = getCustomStyleValue("verticalAlignment", (VerticalAlignment)null);
        if (custom != null) {
            return custom;
        }
        return ((TableRow<?>)getStyleParent()).getCustomStyleValue("verticalAlignment", (VerticalAlignment)null);
    }

    public Cell setVerticalAlignment(VerticalAlignment alignment) {
        // Stores the value as a custom style and then fires a content change so that observers
        // update.
        setCustomStyleValue(new StyleValue("verticalAlignment", alignment, false));
        fireContentChanged();
        return this;
    }

    /**
     * Overridden only to return Cell, so calls can be chained.
     */
    public Cell setHorizontalAlignment(HorizontalAlignment alignment) {
        return (Cell)super.setHorizontalAlignment(alignment);
    }

    public static Cell createNew(String text) {
        return createNew(text, 1, 1);
    }

    /**
     * The new cell's corner is still unset; the table has to place it.
     */
    public static Cell createNew(String text, int colSpan, int rowSpan) {
        Cell cell = new Cell();
        cell.setColSpan(colSpan);
        cell.setRowSpan(rowSpan);
        cell.addChild(Paragraph.createNormalParagraph(text));
        return cell;
    }

    public static Cell createNew(IContentElement content) {
        return createNew(content, 1, 1);
    }

    public static Cell createNew(IContentElement content, int colSpan, int rowSpan) {
        Cell cell = new Cell();
        cell.setColSpan(colSpan);
        cell.setRowSpan(rowSpan);
        cell.addChild(content);
        return cell;
    }

    /**
     * The padding child is optional.
     */
    public static Cell createNew(boolean createPadding) {
        Cell cell = new Cell();
        if(createPadding){
            cell.addChild(new VerticalPadding());
        }
        return cell;
    }

    public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
        return new CellView(this, parent, styles);
    }
    
    @Override
    public String toString() {
        // Prints the corner counted from one, for example (1,1) for the first slot, followed by
        // the span as "cols x rows".
        return super.toString()+" "+upperLeftCorner.plus(1, 1)+" "+getColSpan()+" x "+getRowSpan();
    }
    
    @Override
    public Cell clone(CloneContext context) {
        // If the copy holds a column, it is replaced by the context's clone of that column, so
        // cells that share a column also share one cloned column.
        Cell clone = (Cell)super.clone(context);

        if (clone.column != null) {
            clone.column = context.cloneObject(column);
        }
        return clone;
    }
}
