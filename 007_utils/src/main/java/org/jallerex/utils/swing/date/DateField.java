/*
 * Text field with a "..." button for typing or picking a date. Typed text is parsed against
 * several patterns in turn, and losing focus rewrites any non-empty text in the single display
 * pattern "d. MMMM yyyy". Both the button and the Enter key open a DatePicker dialog seeded with
 * the parsed date, and the chosen date is written back only if the dialog is confirmed.
 */
package org.jallerex.utils.swing.date;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;

import org.jallerex.utils.swing.ButtonTextField;
import org.jallerex.utils.swing.MyDialog;

public class DateField extends ButtonTextField {
	private boolean dateOnly = true;
	public DateField() {
		setOpaque(true);
		setButton(new JButton(new AbstractAction("...") {
			public void actionPerformed(ActionEvent e) {
				showPicker();
			}
		}));
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Empty text is left empty; text that matches no pattern is replaced by today's
				// date, because updateText substitutes the current date for null.
				if (getText().length() > 0) {
					updateText(getDate());
				}
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					showPicker();
				}
			}
		});
	}

	public Date getDate() {
		return getDateFromText("d.M. yyyy", "d.M.", "d. MMMM yyyy");
	}

	/**
	 * The first pattern that parses wins; when the resulting calendar reports no year, the current
	 * year is filled in. Returns null if every pattern fails.
	 */
	private Date getDateFromText(String ... formats) {
		String text = getText();
		for (String format : formats) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(format);
				f.parse(text);
				Calendar current = Calendar.getInstance();
				Calendar cal = f.getCalendar();
				if (!cal.isSet(Calendar.YEAR)) {
					cal.set(Calendar.YEAR, current.get(Calendar.YEAR));
				}
				return cal.getTime();
			} catch (ParseException e) {
				//try next one
			}
		}
		return null;
	}

	protected void showPicker() {
		// A null parse result is passed on as is, and DatePicker then starts at today.
		DatePicker picker = new DatePicker(getDate());
	    if (MyDialog.launchOkCancelDialog(this, "Pick Date",
				picker)) {
	    	updateText(picker.getDate());
		}

	}

	private void updateText(Date date) {
		if (date == null) {
			date = new Date();
		}
		setText(new SimpleDateFormat(getFormat()).format(date));
	}

	private String getFormat() {
		return "d. MMMM yyyy";
	}

	public void setDate(Date date) {
		updateText(date);
	}
}
