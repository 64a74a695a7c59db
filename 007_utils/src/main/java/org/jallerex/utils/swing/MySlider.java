/*
 * Maps a double range onto an integer slider running from 0 to MAX, either linearly or
 * logarithmically, and labels the two ends and the midpoint. `setRealValue` and `getRealValue`
 * convert between real values and slider positions. `createField` builds a text field and keeps it
 * in sync with the slider in both directions. A shared `updating` flag stops each side's listener
 * from re-triggering the other.
 */
package org.jallerex.utils.swing;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.text.Format;

public class MySlider extends JSlider {
    public MySlider() {}

    public MySlider(DoubleRange range) {
        setRange(range,true);
    }

    public MySlider(DoubleRange range, boolean linear) {
        setRange(range, linear);
    }

    /**
     * This is the slider resolution: the range is split into 10000 integer steps.
     */
    public static final int MAX = 10000;

    /**
     * The range stays EMPTY until `setRange` runs. The no-arg constructor also leaves `linear`
     * false and keeps JSlider's own bounds.
     */
    private DoubleRange range = DoubleRange.EMPTY;

    public void setRange(DoubleRange range) {
        setRange(range, true);
    }

    public DoubleRange getRange() {
        return range;
    }

    private boolean linear;

    public void setRange(DoubleRange range, boolean linear) {
        this.range = range;
        this.linear = linear;

        Hashtable<Integer, JLabel> map = new Hashtable<Integer, JLabel>();

        map.put(0, new JLabel(String.valueOf(range.getFrom())));
        // Slider position MAX/2 maps to the arithmetic mean in linear mode and to the geometric
        // mean in log mode. For a range of 1 to 100, the midpoint label is 50.5 when linear and
        // 10.0 when logarithmic.
        map.put(MAX / 2,
                new JLabel(String.valueOf(
                        linear ? (range.getFrom() + range.getTo()) / 2.0 :
                                Math.sqrt(range.getFrom() * range.getTo()))));
        map.put(MAX, new JLabel(String.valueOf(range.getTo())));

        setLabelTable(map);
        setPaintLabels(true);
        setMaximum(MAX);
        setMinimum(0);
        // Each `setRange` call resets the thumb to 0, which is the range's start.
        setValue(0);
        setMajorTickSpacing(1000);
        setMinorTickSpacing(100);
    }

    public MySlider setRealValue(double value) {
        // Values outside the range are clamped to the ends.
        if (value < range.getFrom()) {
            setValue(0);
        } else if (value > range.getTo()) {
            setValue(MAX);
        } else {
            double intValue;
            if (linear) {
                intValue = (value - range.getFrom()) * MAX / range.getWidth();
            } else {
                // A worked example: for a range of 1 to 100, the value 10 gives ln10 × 10000 /
                // ln100 = 5000.
                intValue =
                        Math.log(value / range.getFrom()) * MAX / Math.log(
                                range.getTo() / range.getFrom());
            }
            // Rounding to an integer step means a value that is set and then read back can differ
            // by up to half a step.
            setValue(MathUtils.round(intValue));
        }
        return this;
    }

    public double getRealValue() {
        int intValue = getValue();
        if (linear) {
            return range.getFrom() + range.getWidth() * intValue / MAX;
        } else {
            // This inverts the log mapping. Step 5000 on a range of 1 to 100 gives 1 × exp(ln100 ×
            // 0.5) = 10.
            return range.getFrom() *
                    Math.exp(Math.log(range.getTo() / range.getFrom()) * intValue / MAX);
        }
    }

    /**
     * This format is used only to parse typed text; the field is filled with `Format.toString`.
     * English symbols make '.' the decimal separator whatever the locale.
     */
    private DecimalFormat format = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    public void setFormat(String format) {
        this.format = new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    public void setFormat(DecimalFormat format) {
        this.format = format;
    }

    private MyTextField field;

    public MyTextField createField() {
        field = new MyTextField();
        // The field is sized to fit the sample text "99.9999".
        field.setPreferredSize(new MyTextField("99.9999").getPreferredSize());
        addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Without this guard, a change would loop: slider change, field text set, document
                // event, parse, `setRealValue`, and another slider change.
                if (updating) {
                    return;
                }
                updating = true;
                updateField();
                updating = false;
            }
        });

        updateField();

        field.getDocument().addDocumentListener(new SimpleDocumentAdapter() {
            public void update(DocumentEvent e) {
                if (updating) {
                    return;
                }
                updating = true;

                try {
                    Number d = format.parse(field.getText());
                    // `updating` is still true here, so while the user types, the field is not
                    // overwritten with the rounded slider value.
                    setRealValue(d.doubleValue());
                } catch (ParseException e1) {

                }

                updating = false;
            }
        });

        return field;
    }

    private void updateField() {
        field.setText(Format.toString(getRealValue()));
    }

    protected boolean updating;
}
