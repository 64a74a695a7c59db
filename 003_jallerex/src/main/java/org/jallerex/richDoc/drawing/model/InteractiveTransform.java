/*
 * Base for drawing transforms driven by a single number, value, that a user changes by dragging or
 * through a properties dialog. Subclasses supply the transform, the drag rule in apply, the range
 * and its user form, and the dialog. This class routes the tree view's properties request to that
 * dialog and provides two reusable panels. IdPanel edits the user id. ValuePanel keeps min, value
 * and max text fields and a slider in step with each other and with the element, writing changes
 * back through putValue("value") and setUserRange.
 */
package org.jallerex.richDoc.drawing.model;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import org.jallerex.richDoc.RichView;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.lang.LinearTransform;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.MyLabel;
import org.jallerex.utils.swing.MyPanel;
import org.jallerex.utils.swing.MyTextField;
import org.jallerex.utils.swing.SimpleDocumentAdapter;

public abstract class InteractiveTransform extends DrawingTransform {

  /**
   * Raw value, read and written directly by subclasses. Scripts and the panels go through getValue
   * and putValue with the key "value", which subclasses may convert.
   */
  protected double value;

  public void setValue(double value) {
    this.value = value;
  }

  public double getValue() {
    return value;
  }

  public InteractiveTransform(String tag, String clazz, String id, String userId) {
    super(tag, clazz, id, userId);
  }

  /**
   * Receives the value held when the gesture began, together with its start, previous and current
   * pointer points, and sets value from them.
   */
  public abstract void apply(double startValue, Point startPoint, Point previousPoint, Point currentPoint);

  /**
   * Read from the custom style property "visible"; true when it is not set.
   */
  public boolean isVisible() {
    return getCustomStyleValue("visible", true);
  }

  public abstract DoubleRange getRange();

  public abstract void setRange(DoubleRange range);

  public abstract DoubleRange getUserRange();

  public abstract void setUserRange(DoubleRange range);

  @Override
  public boolean handleTreeViewProperties(RichView view) {
    return editTransformProperties(view);
  }

  public abstract boolean editTransformProperties(RichView richView);

  @Override
  public String[] getKeys() {
    return new String[]{"value"};
  }

  @Override
  public String toString() {
    // The cast requires every subclass to return a Double for "value". Without a user id, the
    // label falls back to the word value.
    return ((getUserId() != null) ? getUserId() : "value") + ": " + Drawing.format(((Double) getValue("value")).doubleValue());
  }

  public class IdPanel extends MyPanel {

    public IdPanel() {
      super(new GridBagLayout());
      setBorder(new EmptyBorder(4, 4, 0, 0));
      GBContext c = new GBContext(3).setFillBoth();
      add(new MyLabel("ID: "), c.next());
      final MyTextField fId = new MyTextField(getUserId());
      add(fId.setPrefSize(new MyTextField("XXXXXXXXXXXXXX").getPreferredSize()), c.next());
      add(Box.createGlue(), c.weightx(1).next());
      fId.getDocument().addDocumentListener(new SimpleDocumentAdapter() {
        @Override
        public void update(DocumentEvent e) {
          String id = fId.getText().trim();
          // Input that is blank after trimming sets the id to null.
          setUserID(id.length() > 0 ? id : null);
        }
      });
    }
  }

  public class ValuePanel extends MyPanel {

    /**
     * Slider resolution: the slider runs from 0 to MAX, which is spread linearly over the range
     * typed in the min and max fields.
     */
    private static final int MAX = 100000;
    private JSlider slider;
    private MyTextField fMin, fValue, fMax;

    public ValuePanel() {
      super(new GridBagLayout());
      GBContext c = new GBContext(6).setFillBoth();
      Dimension dim = new MyTextField("9999.9999").getPreferredSize();
      add(new MyLabel("Min:"), c.insets(0, 0, 0, 5).next());
      add(fMin = new MyTextField().setPrefSize(dim), c.weightx(1).next());
      add(new MyLabel("Value:"), c.insets(0, 10, 0, 5).next());
      add(fValue = new MyTextField().setPrefSize(dim), c.weightx(1).next());
      add(new MyLabel("Max:"), c.insets(0, 10, 0, 5).next());
      add(fMax = new MyTextField().setPrefSize(dim), c.weightx(1).next());
      SimpleDocumentAdapter updateSlider = new SimpleDocumentAdapter() {
        @Override
        public void update(DocumentEvent e) {
          // Editing min or max relabels the slider and stores the limits back, undoing the display
          // scaling with the inverse of userTransformRange.
          if (!loadingValues) {
            updateSlider();
            setUserRange(getGuiRange().transform(userTransformRange.inverse()));
          }
        }
      };
      add(slider = new JSlider(), c.next(6, 1));
      slider.setMinimum(0);
      slider.setMaximum(MAX);
      slider.setMajorTickSpacing(MAX / 4);
      slider.setMinorTickSpacing(MAX / 40);
      slider.setPaintLabels(true);
      slider.setPaintTicks(true);
      // The fields are filled before any listener is attached, so the initial values do not write
      // back into the element.
      loadValuesToGui();
      updateSlider();
      setSliderValue();
      fMin.getDocument().addDocumentListener(updateSlider);
      fMax.getDocument().addDocumentListener(updateSlider);
      fValue.getDocument().addDocumentListener(new SimpleDocumentAdapter() {
        @Override
        public void update(DocumentEvent e) {
          if (!loadingValues) {
            // The flag stops the slider listener from rewriting fValue while fValue's own document
            // is notifying, which Swing forbids.
            fValueTextUpdating = true;
            setSliderValue();
            fValueTextUpdating = false;
            updateValue();
          }
        }
      });
      slider.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          if (loadingValues) {
            return;
          }
          if (!fValueTextUpdating) {
            updateValueText();
          }
          updateValue();
        }
      });
    }
    private LinearTransform userTransform = LinearTransform.IDENTITY;
    private LinearTransform userTransformRange = LinearTransform.IDENTITY;
    /**
     * Set while the fields are filled from code, so the document and slider listeners ignore those
     * changes.
     */
    private boolean loadingValues;

    /**
     * userTransform converts the element's value to the shown value, and userTransformRange does
     * the same for the limits. Changing either reloads all fields.
     */
    public void setUserTransform(LinearTransform userTransform, LinearTransform userTransformRange) {
      this.userTransform = userTransform;
      this.userTransformRange = userTransformRange;
      loadValuesToGui();
      updateSlider();
    }

    public void loadValuesToGui() {
      loadingValues = true;
      fMin.setText(Drawing.format(userTransformRange.transform(getUserRange().getFrom())));
      fMax.setText(Drawing.format(userTransformRange.transform(getUserRange().getTo())));
      fValue.setText(Drawing.format(userTransform.transform(((Double) getValue("value")).doubleValue())));
      setSliderValue();
      loadingValues = false;
    }

    private void updateValue() {
      // Unparsable text counts as 0. The shown value is converted back through the inverse of
      // userTransform before putValue, which a subclass may clamp.
      InteractiveTransform.this.putValue("value", userTransform.transformInverse(MathUtils.parseDouble(fValue.getText(), 0d)));
      fireContentChanged();
    }

    private void updateValueText() {
      fValue.setText(Drawing.format(getSliderValue()));
    }

    public double getSliderValue() {
      DoubleRange range = getGuiRange();
      return range.absolutize((double) slider.getValue() / (double) slider.getMaximum());
    }

    public DoubleRange getGuiRange() {
      return new DoubleRange(MathUtils.parseDouble(fMin.getText(), 0d), MathUtils.parseDouble(fMax.getText(), 0d));
    }
    private boolean fValueTextUpdating;

    private void updateSlider() {
      Hashtable<Object, Object> dict = new Hashtable<Object, Object>();
      DoubleRange range = getGuiRange();
      for (int i = 0; i <= 4; i++) {
        // Five labels at equal steps: for limits 0 and 90 they read 0, 22.5, 45, 67.5 and 90 at
        // slider positions 0, 25000, 50000, 75000 and 100000.
        dict.put(MAX * i / 4, new JLabel(Drawing.format(range.getFrom() + range.getWidth() * (double) i / 4d)));
      }
      slider.setLabelTable(dict);
    }

    private void setSliderValue() {
      // Places the knob at the typed value's relative position within the typed limits, scaled to
      // 0..MAX and rounded. Unparsable text counts as 0.
      slider.setValue(MathUtils.round(MAX * getGuiRange().relativize(MathUtils.parseDouble(fValue.getText(), 0d))));
    }
  }
}
