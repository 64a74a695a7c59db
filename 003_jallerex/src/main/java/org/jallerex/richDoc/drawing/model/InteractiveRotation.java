/*
 * Rotation that a user can drag interactively: its children are rotated by value radians about
 * center. The angle is held in radians in memory but written to and read from XML in degrees.
 * Scripts see it in degrees under "value" and in radians under "radValue". apply turns a pointer
 * drag into a new angle, and every setter of the angle clamps it to range. The properties dialog
 * edits the angle, its limits and the centre, with a switch between degrees and radians.
 */
package org.jallerex.richDoc.drawing.model;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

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
import org.jallerex.utils.lang.LinearTransform;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.ValueSink;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyLabel;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTextField;
import org.jallerex.utils.swing.TitledPanel;
import org.jallerex.utils.swing.TopPanel;
import org.xml.sax.Attributes;

public class InteractiveRotation extends InteractiveTransform {

  @Override
  public AffineTransform getTransform() {
    return AffineTransform.getRotateInstance(value, center.getX(), center.getY());
  }

  /**
   * Pivot of the rotation in model coordinates. The dialog shows it through the X and Y
   * conversions and stores picked points back through their inverses.
   */
  private Point center = Point.ZERO;

  public void setCenter(Point center) {
    this.center = center;
  }

  public Point getCenter() {
    return center;
  }

  public InteractiveRotation(String id, String userId) {
    super("interactiveRotation", null, id, userId);
  }

  @Override
  protected void writeStartElementAttributes(WriteXmlContext context) {
    super.writeStartElementAttributes(context);
    // The angle and limits are held in radians but written in degrees, the form that XmlHandler
    // converts back with Math.toRadians.
    context.getWriter().writeAttrs("value", Drawing.format(Math.toDegrees(value)),
        "min", Drawing.format(Math.toDegrees(range.getFrom())),
        "max", Drawing.format(Math.toDegrees(range.getTo())));
    center.writePoint(context.getWriter(), null);
  }

  public static class XmlHandler extends CompoundContentElement.XmlHandlerBase {

    private InteractiveRotation transform;

    public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes) {
      super(context, tagName, attributes, StyleElement.<ICompoundContentElement>getStyleAncestorOfType(parent, ICompoundContentElement.class));
      transform = (InteractiveRotation) element;
      transform.center = Point.parsePoint(attributes);
      // Unlike min and max, the value attribute is required: a missing one makes
      // Double.parseDouble fail. Missing min and max read as 0 and 1 degree.
      transform.value = Math.toRadians(Double.parseDouble(attributes.
          getValue("value")));
      transform.range = new DoubleRange(
          Math.toRadians(MathUtils.parseDouble(attributes.getValue("min"), 0d)),
          Math.toRadians(MathUtils.parseDouble(attributes.getValue("max"), 1d)));
    }

    @Override
    protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale) {
      return new InteractiveRotation(id, userId);
    }
  }

  @Override
  protected Drawing getDrawing() {
    return getAncestorOfType(Drawing.class);
  }

  @Override
  public Icon getIcon() {
    return ResourceManager.getIcon("tfRotateInteractive.png", getClass());
  }

  @Override
  public boolean editTransformProperties(final RichView richView) {
    JPanel top = new JPanel();
    top.setLayout(new GridBagLayout());
    GBContext c = new GBContext(4).setFillBoth();
    top.add(new MyLabel("Value is angle in "), c.insets(0, 5, 0, 0).next());
    final JRadioButton[] radios = MySwingUtils.createRadios(this.getClass(), "angleMeasure",
        new String[]{"Degrees", "Radians"});
    final ValuePanel vPanel = new ValuePanel();
    // getValue("value") yields degrees while getUserRange yields radians. Each unit choice
    // therefore rescales exactly one of them by the degree-radian factor, so min, value and max
    // appear in the same unit in the panel.
    ActionListener lis = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (radios[1].isSelected()) {
          vPanel.setUserTransform(new LinearTransform(0, Math.toRadians(1)), LinearTransform.IDENTITY);
        } else {
          vPanel.setUserTransform(LinearTransform.IDENTITY, new LinearTransform(0, Math.toDegrees(1)));
        }
      }
    };
    for (JRadioButton r : radios) {
      top.add(r, c.next());
      r.addActionListener(lis);
    }
    top.add(Box.createGlue(), c.weightx(1).next());
    // Runs the listener once so the panel starts in the unit of the initially selected radio. The
    // listener never reads its event, so null is accepted.
    lis.actionPerformed(null);
    JPanel bottom = new JPanel();
    bottom.setLayout(new GridBagLayout());
    c = new GBContext(5).setFillBoth();
    Dimension ps = new MyTextField("999999.9999").getPreferredSize();
    bottom.add(new MyLabel("X: "), c.insets(0, 0, 0, 5).next());
    final MyTextField lX = new MyTextField(Drawing.format(logToUserTransformX(center.getX())));
    bottom.add(lX.setPrefSize(ps), c.weightx(1).next());
    bottom.add(new MyLabel("Y: "), c.insets(0, 10, 0, 5).next());
    final MyTextField lY = new MyTextField(Drawing.format(logToUserTransformY(center.getY())));
    bottom.add(lY.setPrefSize(ps), c.weightx(1).next());
    // The picked point arrives in the coordinates the X and Y fields display, and is converted
    // back before it becomes the centre.
    bottom.add(new LowButton(getDrawing().createPickAction(richView, new ValueSink<Point>() {
      @Override
      public void setValue(Point value) {
        center = new Point(userToLogTransformX(value.getX()), userToLogTransformY(value.getY()));
        lX.setText(Drawing.format(value.getX()));
        lY.setText(Drawing.format(value.getY()));
      }
    })), c.insets(0, 10, 0, 0).next());
    MyDialog.launchModelLessDialog(richView, "Interactive Rotation Properties", new TopPanel(new Component[]{new IdPanel(), top, new TitledPanel("Value", vPanel), new TitledPanel("Center of Rotation", bottom)})).setIconImage(BitmapUtils.toBufferedImage(getIcon()));
    return true;
  }

  @Override
  public void apply(double startValue, Point startPoint, Point previousPoint, Point currentPoint) {
    // The change in the pointer's angle around the centre since the drag began is added to the
    // angle held at that moment. The result therefore depends only on the start and current
    // points, not on intermediate moves.
    double newValue = startValue + currentPoint.diff(center).angle() - startPoint.diff(center).angle();
    // keep the new angle within half a turn of the current value
    while (newValue < value - Math.PI) {
      newValue += 2 * Math.PI;
    }
    while (newValue > value + Math.PI) {
      newValue -= 2 * Math.PI;
    }
    // The wrapping prevents a jump when the two angles fall on either side of the wrap-around.
    // Example: with value 3.0, startValue 3.0, a start angle of 3.1 and a current angle of -3.1,
    // the raw result -3.2 becomes about 3.08. Only after wrapping are the limits enforced.
    this.value = range.fix(newValue);
  }

  @Override
  public Object getValue(String key) throws ScriptingException {
    // "value" reads in degrees and "radValue" in radians, both after the same user conversion of
    // the stored angle. putValue mirrors this and clamps the result to range.
    if ("value".equals(key)) {
      return Math.toDegrees(logToUserTransformA(value));
    } else if ("radValue".equals(key)) {
      return logToUserTransformA(value);
    } else {
      return super.getValue(key);
    }
  }

  @Override
  public void putValue(String key, Object value) throws ScriptingException {
    if ("value".equals(key)) {
      this.value = range.fix(Math.toRadians(userToLogTransformA(((Number) value).doubleValue())));
    } else if ("radValue".equals(key)) {
      this.value = range.fix(userToLogTransformA(((Number) value).doubleValue()));
    } else {
      super.putValue(key, value);
    }
  }
  /**
   * Limits of the angle in radians; the default spans 0 to 1 radian.
   */
  private DoubleRange range = new DoubleRange(0d, 1d);

  @Override
  public DoubleRange getRange() {
    return range;
  }

  @Override
  public void setRange(DoubleRange range) {
    this.range = range;
  }

  /**
   * Both endpoints are converted but stay in radians, which is why the dialog scales them
   * separately from the degree value.
   */
  @Override
  public DoubleRange getUserRange() {
    DoubleRange r = getRange();
    return new DoubleRange(logToUserTransformA(r.getFrom()), logToUserTransformA(r.getTo()));
  }

  @Override
  public void setUserRange(DoubleRange r) {
    range = new DoubleRange(userToLogTransformA(r.getFrom()), userToLogTransformA(r.getTo()));
  }

  @Override
  public String[] getKeys() {
    // Adds "radValue" to the single key the base class lists.
    return new String[]{"value", "radValue"};
  }
}
