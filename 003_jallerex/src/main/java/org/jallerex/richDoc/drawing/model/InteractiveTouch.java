/*
 * Interactive element that works as an on-off switch rather than a geometric change. Its transform
 * is always the identity, so children draw unchanged, and value is toggled between 0 and 1. A drag
 * or touch flips value relative to its state at the start, and the dialog offers a single check
 * box. The value is stored in XML as it is, without unit conversion. There is no numeric range, so
 * the range accessors throw and the base class's value panel cannot serve this element.
 */
package org.jallerex.richDoc.drawing.model;

import java.awt.Component;
import java.awt.geom.AffineTransform;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.ScriptingException;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.MyCheckBox;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.TitledPanel;
import org.jallerex.utils.swing.TopPanel;
import org.xml.sax.Attributes;

public class InteractiveTouch extends InteractiveTransform {

  @Override
  public AffineTransform getTransform() {
    return new AffineTransform();
  }

  public InteractiveTouch(String id, String userId) {
    super("interactiveTouch", null, id, userId);
  }

  @Override
  protected void writeStartElementAttributes(WriteXmlContext context) {
    super.writeStartElementAttributes(context);
    context.getWriter().writeAttrs("value", Drawing.format(this.value));
  }

  public static class XmlHandler extends CompoundContentElement.XmlHandlerBase {

    private InteractiveTouch transform;

    public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes) {
      super(context, tagName, attributes, StyleElement.<ICompoundContentElement>getStyleAncestorOfType(parent, ICompoundContentElement.class));
      transform = (InteractiveTouch) element;
      // A missing value attribute reads as 0, meaning off.
      transform.value = MathUtils.parseDouble(attributes.getValue("value"), 0d);
    }

    @Override
    protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale) {
      return new InteractiveTouch(id, userId);
    }
  }

  @Override
  protected Drawing getDrawing() {
    return getAncestorOfType(Drawing.class);
  }

  @Override
  public Icon getIcon() {
    return ResourceManager.getIcon("tfTouchInteractive.png", getClass());
  }

  @Override
  public boolean editTransformProperties(RichView richView) {
    // The box is sized as if labelled with twenty W characters, which keeps the dialog at a fixed
    // width.
    final MyCheckBox check = new MyCheckBox("Value")
        .setPrefSize(new MyCheckBox(StringUtils.createString('W', 20)).getPreferredSize());
    // Any nonzero value, such as one loaded from XML, shows as checked. Unchecking writes 0 and
    // checking writes 1, and each change notifies content listeners.
    check.setSelected(value != 0);
    check.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        value = check.isSelected() ? 1 : 0;
        fireContentChanged();
      }
    });
    MyDialog.launchModelLessDialog(richView, "Interactive Touch Properties", new TopPanel(new Component[]{new IdPanel(), new TitledPanel("Value", check)})).setIconImage(BitmapUtils.toBufferedImage(getIcon()));
    return true;
  }

  @Override
  public void apply(double startValue, Point startPoint, Point previousPoint, Point currentPoint) {
    // The result is taken from startValue, not from the current value, so every call during one
    // gesture gives the same state. Starting at 0 yields 1 throughout; starting at anything else
    // yields 0.
    value = startValue == 0 ? 1 : 0;
    System.out.println(value);
  }

  @Override
  public Object getValue(String key) throws ScriptingException {
    // Returns the boxed double, which the base toString casts to Double.
    if ("value".equals(key)) {
      return value;
    } else {
      return super.getValue(key);
    }
  }

  /**
   * There is no range, so callers must not use range-based editing, such as ValuePanel, with this
   * element.
   */
  @Override
  public DoubleRange getRange() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setRange(DoubleRange range) {
    throw new UnsupportedOperationException();
  }

  @Override
  public DoubleRange getUserRange() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setUserRange(DoubleRange range) {
    throw new UnsupportedOperationException();
  }
}
