/*
 * Lets the user enter four page margins in points, either by typing them or by deriving them from
 * a page format's printable area. The four text fields start from values stored in OptionsCache
 * under the keys left, top, right and bottom. When the checkbox is selected, the fields are
 * recomputed from the PageFormat, less the amount typed beside the checkbox. disposed() writes the
 * field texts back under the same keys, so getMarginInsetsStatic can later rebuild the insets
 * without a panel.
 */
package org.jallerex.utils.printing;

import java.awt.GridBagLayout;
import java.awt.print.PageFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import org.jallerex.utils.geom.geom2d.Insets;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.LeftPanel;
import org.jallerex.utils.swing.MyCheckBox;
import org.jallerex.utils.swing.MyLabel;
import org.jallerex.utils.swing.MyPanel;
import org.jallerex.utils.swing.MyTextField;
import org.jallerex.utils.swing.SimpleDocumentAdapter;

public class CollapseMarginsPanel extends MyPanel {
	/**
	 * Holds the margin fields in the order the constructor's row calls create them: left, top,
	 * right, bottom. Code elsewhere in the class reads them by index 0 to 3.
	 */
	private ArrayList<JTextField> fields = new ArrayList<JTextField>();
	private MyTextField minus;
	private JCheckBox paperMargins;
	private PageFormat format;

	public CollapseMarginsPanel(PageFormat format) {
		super(new GridBagLayout());
		this.format = format;
		setBorder(new EmptyBorder(2,2,2,2));
		GBContext c = new GBContext(3).setFillBoth().setInsets(1);
		add(new LeftPanel(paperMargins = new MyCheckBox("minus", getClass(), "Paper Margins minus "), minus = new MyTextField(), new MyLabel("pt")), c.next(3, 1));
		paperMargins.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				paperMarginsClicked();
			}
		});
		// Any edit to the amount recomputes the margins, even while the checkbox is cleared.
		minus.getDocument().addDocumentListener(new SimpleDocumentAdapter() {
			@Override
			public void update(DocumentEvent e) {
				updateMarginsByPaper();
			}
		});
		row(c, "Left", "left");
		row(c, "Top", "top");
		row(c, "Right", "right");
		row(c, "Bottom", "bottom");
	}

	/**
	 * Enables the amount field only while the checkbox is selected, and refills the margins when
	 * it becomes selected.
	 */
	protected void paperMarginsClicked() {
		minus.setEnabled(paperMargins.isSelected());
		if(paperMargins.isSelected())
			updateMarginsByPaper();
	}


	/**
	 * Does nothing without a page format. Otherwise each margin is the space between the paper
	 * edge and the imageable area, less m.
	 */
	private void updateMarginsByPaper() {
		if(format==null) return;
		// Empty or unparsable text leaves m at 0, so the raw paper margins are shown.
		double m = 0;
		try {
			m = Double.parseDouble(minus.getText());
		}
		catch (NumberFormatException e) {
		}
		fields.get(0).setText(format(format.getImageableX() - m));
		fields.get(1).setText(format(format.getImageableY()  - m));
		// Example: paper width 595, imageable X 36, imageable width 523 and m 10 give
		// 595-523-36-10 = 26.
		fields.get(2).setText(format(format.getPaper().getWidth() - format.getImageableWidth() - format.getImageableX() - m));
		fields.get(3).setText(format(format.getPaper().getHeight() - format.getImageableHeight() - format.getImageableY() - m));
	}

	private String format(double n) {
		// Uses one decimal with a dot in every locale and drops a trailing ".0", so 26.0 becomes
		// "26" and 12.5 stays "12.5".
		return StringUtils.removeTail(new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(n), ".0");
	}

	private void row(GBContext c, String title, String key) {
		add(new MyLabel(title+": "), c.next());
		MyTextField field = new MyTextField(OptionsCache.get(getClass(), key));
		fields.add(field);
		add(field, c.weightx(1.0).next());
		add(new MyLabel("pt"), c.next());
	}

	public Insets getMarginInsets() {
		// Throws NumberFormatException if any field holds text that is not a number.
		return new Insets(Double.parseDouble(fields.get(0).getText()), Double.parseDouble(fields.get(1).getText()), Double.parseDouble(fields.get(2).getText()), Double.parseDouble(fields.get(3).getText()));
	}

	public static Insets getMarginInsetsStatic() {
		// Uses 0 for any side that has no stored value.
		return new Insets(
			OptionsCache.getDouble(CollapseMarginsPanel.class, "left", 0), 
			OptionsCache.getDouble(CollapseMarginsPanel.class, "top", 0), 
			OptionsCache.getDouble(CollapseMarginsPanel.class, "right", 0), 
			OptionsCache.getDouble(CollapseMarginsPanel.class, "bottom", 0));
	}


	@Override
	public void disposed() {
		// Stores the raw text, so any typed text is saved as it stands.
		OptionsCache.put(getClass(), "left", fields.get(0).getText());
		OptionsCache.put(getClass(), "top", fields.get(1).getText());
		OptionsCache.put(getClass(), "right", fields.get(2).getText());
		OptionsCache.put(getClass(), "bottom", fields.get(3).getText());
	}

}
