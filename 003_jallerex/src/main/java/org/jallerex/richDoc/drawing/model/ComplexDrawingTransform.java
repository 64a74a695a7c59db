/*
 * Models a drawing transform built from an ordered list of elementary operations: translation,
 * rotation, shear and scale. The combined AffineTransform is the product of each operation's own
 * matrix in list order. The list is filled from XML child elements by XmlHandler and written back
 * by writeChildren. A tree-table dialog lets the user add, delete and edit operations; its
 * handlers change the same list, rebuild the tree model and call fireChange on the enclosing
 * Drawing. Scripting reaches operations by list index, and each operation converts its values on
 * the way in and out through conversion methods on its owning transform.
 */
package org.jallerex.richDoc.drawing.model;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Scriptable;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.TitleProvider;
import org.jallerex.utils.lang.ValueSink;
import org.jallerex.utils.swing.CompoundTreeNode;
import org.jallerex.utils.swing.DragDropList;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.ListComboModel;
import org.jallerex.utils.swing.ListListModel;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.SimpleDocumentAdapter;
import org.jallerex.utils.swing.SimpleListCellRenderer;
import org.jallerex.utils.swing.SimpleTableCellRenderer;
import org.jallerex.utils.swing.SimpleTreeCellRenderer;
import org.jallerex.utils.swing.TreeUtils;
import org.jallerex.utils.swing.treeTable.SimpleTreeTableModel;
import org.jallerex.utils.swing.treeTable.TreeTable;
import org.jallerex.utils.text.Format;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**
 * Holds the operations in a private ArrayList that every other member reads or changes. Putting
 * operations in this list both sets the rendering order and decides what is saved, shown in the
 * tree, cloned and exposed to scripts.
 */
public class ComplexDrawingTransform extends DrawingTransform
{
    /**
     * One step of the composite transform. Subclasses keep their parameters in fields and return a
     * new AffineTransform built from them on each call. They give their field names through
     * getKeys, so both scripting and the editor tree can read and write each parameter by key.
     */
    public abstract static class TransformOperation implements TitleProvider, Scriptable, IconProvider, Cloneable
    {
        /**
         * Back-reference to the owning transform. Subclasses use it to convert values between
         * stored and user-facing units. Clone replaces it, so a copied operation does not keep
         * pointing at the source transform.
         */
        protected ComplexDrawingTransform transform;
        
        public TransformOperation(ComplexDrawingTransform transform)
        {
            this.transform = transform;
        }

        public abstract AffineTransform getTransform();
        public abstract void writeXml(XmlWriter writer);
        public abstract String getTypeName(Locale locale);
        public abstract String[] getKeys();

        /**
         * super.clone copies the primitive parameter fields. Only the owner reference is replaced,
         * with whatever the context returns for the original transform.
         */
        public TransformOperation clone(CloneContext context)
        {
            try
            {
                TransformOperation clone = (TransformOperation)super.clone();
                clone.transform = context.cloneObject(transform);
                return clone;
            }
            catch (CloneNotSupportedException ex)
            {
                // The class implements Cloneable, so Object.clone cannot throw here; reaching this
                // line would mean the class no longer does.
                throw new InternalError();
            }
        }

        /**
         * Operations have no named child objects, so every lookup throws NoSuchElementException.
         */
        @Override
        public Scriptable getObject(String name)
        {
            throw new NoSuchElementException();
        }
    }

    /**
     * Pure offset by (x, y). The three-argument-free constructor leaves both at 0, which gives the
     * identity transform; the editor's "New" menu relies on this for new operations.
     */
    public static class Translation extends TransformOperation
    {
        private double x, y;
        
        public Translation(ComplexDrawingTransform transform, double x, double y)
        {
            super(transform);
            this.x = x;
            this.y = y;
        }

        /**
         * Both attributes are required. Double.parseDouble throws NullPointerException for a
         * missing attribute and NumberFormatException for text that is not a number.
         */
        public Translation(ComplexDrawingTransform transform, Attributes attributes)
        {
            super(transform);
            x = Double.parseDouble(attributes.getValue("x"));
            y = Double.parseDouble(attributes.getValue("y"));
        }

        public Translation(ComplexDrawingTransform transform)
        {
            super(transform);
        }

        public double getX()
        {
            return x;
        }

        public double getY()
        {
            return y;
        }
    
        @Override
        public String toString()
        {
            return "translate by " + Drawing.format(x) + "," + Drawing.format(y);
        }

        @Override
        public AffineTransform getTransform()
        {
            return AffineTransform.getTranslateInstance(x, y);
        }
        
        @Override
        public void writeXml(XmlWriter writer)
        {
            writer.writeElement("translate", "x", Drawing.format(x), "y", Drawing.format(y));
        }

        @Override
        public String getTitle(Locale locale)
        {
            // The title shows the offset converted to user units, while toString prints the raw
            // stored values.
            return MyLocalizable.s(getClass(), locale, "translateBy {0}, {1}",
                new Object[] { Format.toString(transform.logToUserTransformX(x)),
                    Format.toString(transform.logToUserTransformY(y)) });
        }

        @Override
        public String getTypeName(Locale locale)
        {
            return "translation";
        }
        
        @Override
        public String[] getKeys()
        {
            return new String[] { "x", "y" };
        }
        
        /**
         * Values arrive in user units and are converted before storage, so the field always holds
         * stored units. The value must be a Double, or the cast throws ClassCastException. An
         * unknown key throws IllegalArgumentException naming the short class name and the key.
         */
        @Override
        public void putValue(String key, Object value)
        {
            if ("x".equals(key))
                x = transform.userToLogTransformX((Double)value);
            else if ("y".equals(key))
                y = transform.userToLogTransformY((Double)value);
            else
                throw new IllegalArgumentException(ClassUtils.getShortClassName(getClass()) + "." + key);
        }
        
        /**
         * The inverse of putValue. It converts stored values back to user units, so reading back a
         * value just written gives the user figure rather than the stored one.
         */
        @Override
        public Object getValue(String key)
        {
            if ("x".equals(key))
                return transform.logToUserTransformX(x);
            else if ("y".equals(key))
                return transform.logToUserTransformY(y);
            else
                throw new IllegalArgumentException(ClassUtils.getShortClassName(getClass()) + "." + key);
        }

        @Override
        public Icon getIcon()
        {
            return ResourceManager.getIcon("tfTranslate.png", getClass());
        }
    }

    /**
     * Rotation by theta radians about the pivot (x, y). Theta is kept in radians but written to
     * XML and shown in degrees.
     */
    public static class Rotation extends TransformOperation
    {
        private double x, y;
        private double theta;

        public Rotation(ComplexDrawingTransform transform, double theta, double x, double y)
        {
            super(transform);
            this.theta = theta;
            this.x = x;
            this.y = y;
        }
        
        public double getTheta()
        {
            return theta;
        }

        /**
         * The pivot is read only when both x and y are present; otherwise it stays at the origin.
         * This matches writeXml, which omits both coordinates when the pivot is (0, 0).
         */
        public Rotation(ComplexDrawingTransform transform, Attributes attributes)
        {
            super(transform);
            if (attributes.getValue("x") != null && attributes.getValue("y") != null)
            {
                x = Double.parseDouble(attributes.getValue("x"));
                y = Double.parseDouble(attributes.getValue("y"));
            }
            // The XML holds degrees. For example, theta="90" is stored as π/2 ≈ 1.5708.
            theta = Math.toRadians(Double.parseDouble(attributes.getValue("theta")));
        }

        public Rotation(ComplexDrawingTransform transform)
        {
            super(transform);
        }

        @Override
        public String toString()
        {
            return "rotate by " + Drawing.format(Math.toDegrees(theta)) + " around [" + Drawing.format(x) + "," + Drawing.format(y) + "]";
        }

        @Override
        public AffineTransform getTransform()
        {
            // getRotateInstance with an anchor keeps (x, y) fixed. A quarter turn about (1, 0)
            // maps (2, 0) to (1, 1).
            return AffineTransform.getRotateInstance(theta, x, y);
        }
        
        @Override
        public void writeXml(XmlWriter writer)
        {
            // Passes null for both coordinates only when both are zero. A pivot such as (0, 3) is
            // still written in full, because either nonzero coordinate keeps both.
            writer.writeElement("rotate", "theta", Drawing.format(Math.toDegrees(theta)),
                "x", x == 0 && y == 0 ? null : Drawing.format(x),
                "y", x == 0 && y == 0 ? null : Drawing.format(y));
        }

        @Override
        public String getTitle(Locale locale)
        {
            return MyLocalizable.s(getClass(), locale, "rotateBy",
                new Object[] { Format.toString(Math.toDegrees(transform.userToLogTransformA(theta))),
                    Format.toString(transform.logToUserTransformX(x)),
                    Format.toString(transform.logToUserTransformY(y)) });
        }

        @Override
        public String getTypeName(Locale locale)
        {
            return "rotation";
        }
        
        @Override
        public String[] getKeys()
        {
            return new String[] { "theta", "x", "y" };
        }
        
        /**
         * Besides the listed keys, this accepts "radTheta", which takes the angle already in
         * radians. "theta" takes degrees: a value of 90 becomes π/2 before userToLogTransformA is
         * applied. The x and y keys are converted the same way as in Translation.
         */
        @Override
        public void putValue(String key, Object value)
        {
            if ("x".equals(key))
                x = transform.userToLogTransformX((Double)value);
            else if ("y".equals(key))
                y = transform.userToLogTransformY((Double)value);
            else if ("theta".equals(key))
                theta = transform.userToLogTransformA(Math.toRadians((Double)value));
            else if ("radTheta".equals(key))
                theta = transform.userToLogTransformA((Double)value);
            else
                throw new IllegalArgumentException(ClassUtils.getShortClassName(getClass()) + "." + key);
        }
        
        @Override
        public Object getValue(String key)
        {
            if ("x".equals(key))
                return transform.logToUserTransformX(x);
            else if ("y".equals(key))
                return transform.logToUserTransformY(y);
            else if ("theta".equals(key))
                return Math.toDegrees(transform.userToLogTransformA(theta));
            else if ("radTheta".equals(key))
                return transform.userToLogTransformA(theta);
            else
                throw new IllegalArgumentException(ClassUtils.getShortClassName(getClass()) + "." + key);
        }
        
        @Override
        public Icon getIcon()
        {
            return ResourceManager.getIcon("tfRotate.png", getClass());
        }
    }

    /**
     * Shear by factors sx and sy about the pivot (x, y). The no-argument constructor leaves every
     * factor at 0, which is the identity shear.
     */
    public static class Shear extends TransformOperation
    {
        /**
         * Protected so Scale can reuse the same four parameters along with Shear's key handling
         * and XML reading.
         */
        protected double sx, sy;
        protected double x, y;

        public Shear(ComplexDrawingTransform transform, double sx, double sy, double x, double y)
        {
            super(transform);
            this.sx = sx;
            this.sy = sy;
            this.x = x;
            this.y = y;
        }
        
        public double getSx()
        {
            return sx;
        }
        
        public double getSy()
        {
            return sy;
        }

        /**
         * sx and sy are required. The pivot follows the same both-or-neither rule as Rotation, so
         * a lone x or y attribute is ignored.
         */
        public Shear(ComplexDrawingTransform transform, Attributes attributes)
        {
            super(transform);
            sx = Double.parseDouble(attributes.getValue("sx"));
            sy = Double.parseDouble(attributes.getValue("sy"));
            if (attributes.getValue("x") != null && attributes.getValue("y") != null)
            {
                x = Double.parseDouble(attributes.getValue("x"));
                y = Double.parseDouble(attributes.getValue("y"));
            }
        }

        public Shear(ComplexDrawingTransform transform)
        {
            super(transform);
        }

        /**
         * Moves the pivot to the origin, shears, and moves it back, so the pivot stays fixed. For
         * example, with sx=1, sy=0 around (0, 5), the point (0, 6) becomes (0, 1), then (1, 1),
         * then (1, 6).
         */
        @Override
        public AffineTransform getTransform()
        {
            AffineTransform t = new AffineTransform();
            t.translate(x, y);
            t.shear(sx, sy);
            t.translate(-x, -y);
            return t;
        }
        
        @Override
        public void writeXml(XmlWriter writer)
        {
            // Uses the same pivot omission as Rotation. Scale overrides this so it writes its own
            // tag name instead of "shear".
            writer.writeElement("shear", "sx", Drawing.format(sx), "sy", Drawing.format(sy),
                "x", x == 0 && y == 0 ? null : Drawing.format(x),
                "y", x == 0 && y == 0 ? null : Drawing.format(y));
        }

        @Override
        public String getTitle(Locale locale)
        {
            return MyLocalizable.s(getClass(), locale, "shearBy {0}, {1} around {2}, {3}",
                new Object[] { Format.toString(sx), Format.toString(sy), Format.toString(x), Format.toString(y) });
        }

        @Override
        public String getTypeName(Locale locale)
        {
            return "shear";
        }
        
        @Override
        public String[] getKeys()
        {
            return new String[] { "sx", "sy", "x", "y" };
        }
        
        /**
         * Unlike Translation and Rotation, these values are stored exactly as given, without unit
         * conversion. Non-Double values fail the cast.
         */
        @Override
        public void putValue(String key, Object value)
        {
            if ("sx".equals(key))
                sx = (Double)value;
            else if ("sy".equals(key))
                sy = (Double)value;
            else if ("x".equals(key))
                x = (Double)value;
            else if ("y".equals(key))
                y = (Double)value;
            else
                throw new IllegalArgumentException(ClassUtils.getShortClassName(getClass()) + "." + key);
        }
        
        @Override
        public Object getValue(String key)
        {
            if ("sx".equals(key))
                return sx;
            else if ("sy".equals(key))
                return sy;
            else if ("x".equals(key))
                return x;
            else if ("y".equals(key))
                return y;
            else
                throw new IllegalArgumentException(ClassUtils.getShortClassName(getClass()) + "." + key);
        }
        
        @Override
        public Icon getIcon()
        {
            return ResourceManager.getIcon("tfShear.png", getClass());
        }
    }

    /**
     * Reuses Shear's fields, keys, getValue/putValue and attribute parsing. Only the matrix, tag
     * name, title, string form and icon change.
     */
    public static class Scale extends Shear
    {
        public Scale(ComplexDrawingTransform transform, double sx, double sy, double x, double y)
        {
            super(transform, sx, sy, x, y);
        }
        
        public Scale(ComplexDrawingTransform transform, Attributes attributes)
        {
            super(transform, attributes);
        }
        
        /**
         * Passes factors 1, 1 instead of Shear's default zeros. A scale of 0 would collapse
         * everything to the pivot, while 1 leaves a new operation as the identity.
         */
        public Scale(ComplexDrawingTransform transform)
        {
            super(transform, 1, 1, 0, 0);
        }

        @Override
        public String toString()
        {
            return "scale by " + Drawing.format(sx) + "," + Drawing.format(sy) + " around [" + Drawing.format(x) + "," + Drawing.format(y) + "]";
        }

        /**
         * Same pivot-preserving pattern as Shear. Scaling by 2 around (1, 1) maps (2, 1) to (0,
         * 0), then (2, 0), then (3, 1), so the pivot (1, 1) stays put.
         */
        @Override
        public AffineTransform getTransform()
        {
            AffineTransform t = new AffineTransform();
            t.translate(x, y);
            t.scale(sx, sy);
            t.translate(-x, -y);
            return t;
        }
        
        @Override
        public void writeXml(XmlWriter writer)
        {
            writer.writeElement("scale", "sx", Drawing.format(sx), "sy", Drawing.format(sy),
                "x", x == 0 && y == 0 ? null : Drawing.format(x),
                "y", x == 0 && y == 0 ? null : Drawing.format(y));
        }

        @Override
        public String getTitle(Locale locale)
        {
            return MyLocalizable.s(getClass(), locale, "scaleBy {0}, {1} around {2}, {3}",
                new Object[] { Format.toString(sx), Format.toString(sy), Format.toString(x), Format.toString(y) });
        }

        @Override
        public String getTypeName(Locale locale)
        {
            return "scale";
        }
        
        @Override
        public Icon getIcon()
        {
            return ResourceManager.getIcon("tfScale.png", getClass());
        }
    }
    
    /**
     * Order matters: index 0 is the leftmost factor of the product in getTransform. Scripting keys
     * are also indexes into this list.
     */
    private ArrayList<TransformOperation> operations = new ArrayList<TransformOperation>();
    
    public ComplexDrawingTransform(String id, String userId)
    {
        super("transform", null, id, userId);
    }

    /**
     * Starts from the identity, so an empty list yields no change. concatenate right-multiplies,
     * so later operations act on points first. For example, with [translate(10,0), scale 2 at
     * origin], the point (1,1) is scaled to (2,2) and then shifted to (12,2).
     */
    @Override
    public AffineTransform getTransform()
    {
        AffineTransform t = new AffineTransform();
        for (TransformOperation o : operations)
            t.concatenate(o.getTransform());
        return t;
    }
    
    @Override
    protected void writeChildren(WriteXmlContext context)
    {
        // Writes operations in list order, which XmlHandler appends back in the same order. This
        // keeps the matrix product unchanged across save and load.
        for (TransformOperation o : operations)
        {
            o.writeXml(context.getWriter());
        }
        // Other children are written after all operation elements.
        super.writeChildren(context);
    }

    /**
     * Reads a transform element. Operation tags become list entries; other registered object tags
     * are handed to the document's object registry as children.
     */
    public static class XmlHandler extends CompoundContentElement.XmlHandlerBase
    {
        /**
         * Field initializers run after the superclass constructor returns, so this cast reads
         * element as XmlHandlerBase's constructor leaves it.
         */
        private ComplexDrawingTransform transform = (ComplexDrawingTransform)element;

        public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
        {
            super(context, tagName, attributes, StyleElement.getStyleAncestorOfType(parent, ICompoundContentElement.class));
        }

        @Override
        protected ContentElement createElement(String tagName, String name, String id, String userId, Locale locale)
        {
            return new ComplexDrawingTransform(id, userId);
        }

        @Override
        protected boolean acceptsObject(String tagName)
        {
            // A tag is accepted if it is registered with the object registry or is one of the four
            // operation names.
            return context.getDocument().getObjectRegistry().isRegisteredObjectTag(tagName) ||
                ArrayUtils.contains(tagName, new String[] { "translate", "rotate", "shear", "scale" });
        }

        @Override
        protected IElementHandler createObjectHandler(String tagName, Attributes attributes)
        {
            // Each operation tag is parsed from its attributes and appended, so document order
            // becomes matrix order.
            if (tagName.equals("translate"))
            {
                transform.operations.add(new Translation(transform, attributes));
                // Operation elements carry all their data in attributes, so their contents are
                // handed to NOP.
                return NOP;
            }
            else if (tagName.equals("rotate"))
            {
                transform.operations.add(new Rotation(transform, attributes));
                return NOP;
            }
            else if (tagName.equals("shear"))
            {
                transform.operations.add(new Shear(transform, attributes));
                return NOP;
            }
            else if (tagName.equals("scale"))
            {
                transform.operations.add(new Scale(transform, attributes));
                return NOP;
            }
            // Any accepted tag that is not an operation goes to the registry, with this transform
            // as parent.
            return context.getDocument().getObjectRegistry().createHandler(context, tagName, attributes, transform);
        }
    }
    
    /**
     * Common node type for the editor's tree table. The root, OperationNode and ValueNode all
     * extend it.
     */
    private static class Node extends CompoundTreeNode<Node>
    {
    }
    
    /**
     * One tree row per operation, titled by its type name and showing its icon. Its children are
     * built from the operation's keys.
     */
    private static class OperationNode extends Node implements TitleProvider, IconProvider
    {
        private TransformOperation operation;
        
        public OperationNode(TransformOperation operation)
        {
            this.operation = operation;
        }

        @Override
        public String getTitle(Locale locale)
        {
            return operation.getTypeName(locale);
        }
        
        /**
         * Creates one ValueNode per key in getKeys order. For example, a Shear gets sx, sy, x and
         * y rows; hidden keys such as Rotation's radTheta get no row.
         */
        protected List<Node> createChildrenList()
        {
            String[] keys = operation.getKeys();
            List<Node> list = createListImpl();
            for (String key : keys)
                list.add(new ValueNode(operation, key));
            return list;
        }

        @Override
        public Icon getIcon()
        {
            return operation.getIcon();
        }
    }
    
    /**
     * A leaf row that edits one parameter through the operation's getValue/putValue. Because it
     * goes through that pair, shown and entered figures pass through the same conversion.
     */
    private static class ValueNode extends Node implements TitleProvider
    {
        private TransformOperation operation;
        private String key;
        
        public ValueNode(TransformOperation operation, String key)
        {
            this.operation = operation;
            this.key = key;
        }

        @Override
        public String getTitle(Locale locale)
        {
            return key;
        }

        @Override
        public String toString()
        {
            // getValue returns a boxed Double for every key an operation lists, so the toString
            // here prints the number.
            return operation.getValue(key).toString();
        }
        
        /**
         * The cast assumes a Double, which holds for every key offered by getKeys.
         */
        public double getValue()
        {
            return (Double)operation.getValue(key);
        }
        
        public void setValue(double value)
        {
            operation.putValue(key, value);
        }
    }

    @Override
    public boolean handleTreeViewProperties(RichView view)
    {
        return editTransformProperties(view);
    }

    /**
     * Builds and shows the transform editor: an ID field on top, the operation tree table in the
     * middle, New/Delete/Pick buttons on the right, and a close button below. Each edit is applied
     * to this transform at once. This method has only one return, which returns false.
     */
    public boolean editTransformProperties(RichView view)
    {
        MyDialog dialog = MyDialog.createDialog(view, "transform");
        dialog.setTitle("Transform Properties");
        dialog.getContentPane().setLayout(new BorderLayout(4, 4));
        
        JPanel topPanel = new JPanel(new BorderLayout(4, 4));
        topPanel.add(new JLabel("ID:"), BorderLayout.BEFORE_LINE_BEGINS);
        JTextField idField = new JTextField(getUserId());
        // Applies the user ID on every document change, not on close. Surrounding blanks are
        // trimmed, and an empty result clears the ID to null.
        idField.getDocument().addDocumentListener(new SimpleDocumentAdapter()
        {
            public void update(DocumentEvent e)
            {
                String id = idField.getText().trim();
                setUserID(id.length() > 0 ? id : null);
                fireContentChanged();
            }
        });
        topPanel.add(idField, BorderLayout.CENTER);
        dialog.getContentPane().add(topPanel, BorderLayout.BEFORE_FIRST_LINE);

        // The tree table reads its model from updateOperationModel, which is called again after
        // every structural change so the rows track the operations list.
        final TreeTable<Node> list = new TreeTable<Node>();
        updateOperationModel(list);
        list.setTreeRenderer(new SimpleTreeCellRenderer());
        // Column 1 shows a number only for parameter rows; operation rows leave the value cell
        // blank.
        list.getColumnModel().getColumn(1).setCellRenderer(new SimpleTableCellRenderer()
        {
            protected String getCellText(JTable table, Object value, int row, int column)
            {
                if (value instanceof ValueNode)
                    return String.valueOf(((ValueNode)value).getValue());
                return null;
            }
        });
        // Hides the synthetic root, so operations appear as the top-level rows.
        list.setRootIsVisible(false);
        dialog.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        GBContext c = new GBContext(1);
        c.setFillBoth();
        c.setInsets(new Insets(2, 2, 2, 2));
        // "New" opens a popup listing the four operation kinds. Each item appends an identity
        // operation, rebuilds the tree (which selects the new last row), and redraws through the
        // enclosing Drawing.
        buttonPanel.add(new JButton(new AbstractAction("New")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                JPopupMenu menu = new JPopupMenu();
                menu.add(new JMenuItem(new AbstractAction("Translation",
                    ResourceManager.getIcon("tfTranslate.png", getClass()))
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        operations.add(new Translation(ComplexDrawingTransform.this));
                        updateOperationModel(list);
                        getDrawing().fireChange();
                    }
                }));
                menu.add(new JMenuItem(new AbstractAction("Rotation",
                    ResourceManager.getIcon("tfRotate.png", getClass()))
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        operations.add(new Rotation(ComplexDrawingTransform.this));
                        updateOperationModel(list);
                        getDrawing().fireChange();
                    }
                }));
                menu.add(new JMenuItem(new AbstractAction("Scale",
                    ResourceManager.getIcon("tfScale.png", getClass()))
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        operations.add(new Scale(ComplexDrawingTransform.this));
                        updateOperationModel(list);
                        getDrawing().fireChange();
                    }
                }));
                menu.add(new JMenuItem(new AbstractAction("Shear",
                    ResourceManager.getIcon("tfShear.png", getClass()))
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        operations.add(new Shear(ComplexDrawingTransform.this));
                        updateOperationModel(list);
                        getDrawing().fireChange();
                    }
                }));
                // Places the popup just below the button that was pressed.
                Component button = (Component)e.getSource();
                menu.show(button, 0, button.getHeight());
            }
        }), c.next());
        buttonPanel.add(new JButton(new AbstractAction("Delete")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // With nothing selected this does nothing.
                Node node = list.getSelectedNode();
                if (node != null)
                {
                    // A selected parameter row is mapped to its operation row, so deleting works
                    // from either level of the tree.
                    if (node instanceof ValueNode)
                        node = node.getParent();
                    // ArrayList.remove(Object) uses equals; since none of these types redefines
                    // it, this removes this exact instance.
                    operations.remove(((OperationNode)node).operation);
                    updateOperationModel(list);
                    getDrawing().fireChange();
                }
            }
        }), c.next());
        // The pick action delivers a point chosen in the view. It is written into the selected
        // operation's x and y, which means the offset of a translation or the pivot of a rotation,
        // shear or scale.
        AbstractAction action = getDrawing().createPickAction(view, new ValueSink<Point>()
        {
            @Override
            public void setValue(Point value)
            {
                Node node = list.getSelectedNode();
                if (node != null)
                {
                    if (node instanceof ValueNode)
                        node = node.getParent();
                    TransformOperation operation = ((OperationNode)node).operation;
                    // Going through putValue applies each operation's own conversion: converted
                    // for Translation and Rotation, stored as given for Shear and Scale.
                    operation.putValue("x", value.getX());
                    operation.putValue("y", value.getY());
                    updateOperationModel(list);
                    getDrawing().fireChange();
                }
            }
        });
        buttonPanel.add(new JButton(action), c.next());
        // Glue with vertical weight takes up the leftover height, so the buttons stay packed at
        // the top.
        buttonPanel.add(Box.createGlue(), c.weighty(1).next());
        dialog.getContentPane().add(buttonPanel, BorderLayout.AFTER_LINE_ENDS);

        dialog.getContentPane().add(dialog.createCloseButtonPanel(), BorderLayout.AFTER_LAST_LINE);
        
        dialog.pack();
        dialog.setVisible(true);
        
        return false;
    }
    
    /**
     * Builds a new model over the current operations each time instead of patching the old one. It
     * then expands every row and selects the last operation, so a newly added operation is
     * selected and visible.
     */
    private void updateOperationModel(final TreeTable<Node> list)
    {
        // The root builds its children from operations when asked. Each rebuild therefore gets
        // OperationNodes for the list as it stands at that point.
        SimpleTreeTableModel<Node> model = new SimpleTreeTableModel<Node>(
            new Node()
            {
                protected List<Node> createChildrenList()
                {
                    List<Node> list = createListImpl();
                    for (TransformOperation o : operations)
                        list.add(new OperationNode(o));
                    return list;
                }
            },
            new String[] { "Name", "Value" })
        {
            // Only the Value column can be edited; the name column is fixed.
            public boolean isCellEditable(int columnCount)
            {
                return columnCount == 1;
            }

            @Override
            public Object getFieldValue(Node node, int column)
            {
                // Operation rows report no value, so only parameter rows show and edit numbers.
                if (node instanceof ValueNode)
                    return super.getFieldValue(node, column);
                else
                    return null;
            }

            // The editor delivers text, which is parsed to a double and then passed through the
            // node's putValue. Text that is not a number throws NumberFormatException before any
            // change is made.
            @Override
            public void setFieldValue(Node node, int column, Object value)
            {
                ((ValueNode)node).setValue(Double.parseDouble((String)value));
                getDrawing().fireChange();
            }
        };
        // Replacing the model resets expansion, which is why every path is expanded again right
        // after.
        list.setModel(model);
        TreeUtils.expandAllPaths(list.getTree());
        
        List<? extends Node> children = model.getRoot().getChildren();
        // With an empty list there is nothing to select, so selection is skipped.
        if (!children.isEmpty())
            TreeUtils.scrollToAndSelect(list.getTree(), children.get(children.size()-1));
    }
    
    /**
     * Finds the nearest Drawing among the ancestors; the editor actions call fireChange on it.
     */
    @Override
    protected Drawing getDrawing()
    {
        return getAncestorOfType(Drawing.class);
    }

    /**
     * A list-based editor with OK/Cancel. Its result is the modal dialog's outcome: true when
     * launchModal reports acceptance, otherwise false.
     */
    public boolean handleTreeViewProperties2(RichView view)
    {
        // Create the transformation operation editor dialog.
        MyDialog dialog = MyDialog.createDialog(view, "transform");
        dialog.setTitle("Transform Properties");
        dialog.getContentPane().setLayout(new BorderLayout(4, 4));
        
        // Create the operation list.
        final DragDropList list = new DragDropList();
        dialog.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        
        // The Swing list is backed by a ListListModel built over the operations list.
        final ListListModel<TransformOperation> model = new ListListModel<TransformOperation>(operations);
        // Create the operation list buttons.
        dialog.getContentPane().add(list.createButtonPanel(
            new JButton[] {
                new JButton(new AbstractAction("New")
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                    }
                }),
                list.createItemButton(new AbstractAction("Edit")
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // Only a non-null result from editAction replaces the item at the selected
                        // index.
                        TransformOperation ac = editAction((TransformOperation)list.getSelectedValue(), view);
                        if (ac != null)
                            model.setItem(list.getSelectedIndex(), ac);
                    }
                })
            }), BorderLayout.AFTER_LINE_ENDS);
        
        // Create the OK/Cancel buttons.
        dialog.getContentPane().add(dialog.createOkCancelPanel(), BorderLayout.AFTER_LAST_LINE);
        
        list.setModel(model);
        list.setCellRenderer(new SimpleListCellRenderer());
        
        // The return value follows whether the dialog was accepted.
        if (dialog.launchModal())
            return true;
        
        return false;
    }
    
    /**
     * Builds a modal dialog that offers operation prototypes in a combo box above OK/Cancel
     * buttons.
     */
    protected TransformOperation editAction(TransformOperation operation, RichView view)
    {
        MyDialog dialog = MyDialog.createDialog(view, "operation");
        dialog.setTitle("Transform Operation");
        // Each prototype is a new default operation bound to this transform: a zero translation
        // and a zero rotation.
        ArrayList<TransformOperation> prototypes = new ArrayList<TransformOperation>();
        prototypes.add(new Translation(this));
        prototypes.add(new Rotation(this));
        
        dialog.getContentPane().setLayout(new BorderLayout(4, 4));

        MyComboBox combo = new MyComboBox(new ListComboModel<TransformOperation>(prototypes));
        combo.setRenderer(new SimpleListCellRenderer());
        dialog.getContentPane().add(combo, BorderLayout.BEFORE_FIRST_LINE);
        
        dialog.getContentPane().add(dialog.createOkCancelPanel(), BorderLayout.AFTER_LAST_LINE);
        
        if (dialog.launchModal())
            ;
        else
            return null;
        return null;
    }
    
    @Override
    public Icon getIcon()
    {
        // The general icon is used for zero or several operations. With exactly one, that
        // operation's icon represents the whole transform.
        if (operations.isEmpty() || operations.size() > 1)
            return ResourceManager.getIcon("tfGeneral.png", getClass());
        else
            return operations.get(0).getIcon();
    }

    @Override
    public String toString()
    {
        // Same rule as getIcon. A single operation is described by its title in a fixed English
        // locale, so the text does not change with the user's locale.
        if (operations.isEmpty() || operations.size() > 1)
            return "transform";
        else
        {
            TransformOperation operation = operations.get(0);
            return operation.getTitle(Locale.ENGLISH);
        }
    }

    /**
     * super.clone(context) produces the copy, and then the operations field is given a new list.
     * This way the original and the clone never share one list object.
     */
    @Override
    public ComplexDrawingTransform clone(CloneContext context)
    {
        ComplexDrawingTransform clone = (ComplexDrawingTransform)super.clone(context);
        // Each operation is cloned through the same context, so the copies keep list order and are
        // rebound in the same way as TransformOperation.clone.
        clone.operations = new ArrayList<TransformOperation>(operations.size());
        for (TransformOperation o : operations)
            clone.operations.add(o.clone(context));
        return clone;
    }
    
    /**
     * Exposes one key per operation, "0" to "n-1" in list order. For example, two operations give
     * {"0", "1"}.
     */
    @Override
    public String[] getKeys()
    {
        ArrayList<String> list = new ArrayList<String>(operations.size());
        for (int i = 0; i < operations.size(); i++)
            list.add(String.valueOf(i));
        return list.toArray(new String[list.size()]);
    }
    
    /**
     * The transform has no direct values; scripts reach parameters through getObject and then the
     * operation's keys.
     */
    @Override
    public void putValue(String key, Object value)
    {
        throw new IllegalArgumentException("no values");
    }
    
    @Override
    public Object getValue(String key)
    {
        throw new IllegalArgumentException("no values");
    }
    
    /**
     * The name is parsed as an index: "1" returns the second operation. A non-numeric name throws
     * NumberFormatException, and an out-of-range index throws IndexOutOfBoundsException.
     */
    @Override
    public Scriptable getObject(String name)
    {
        return operations.get(Integer.parseInt(name));
    }
}
