/*
 * Date selection panel combining a month combo, a year spinner, left and right month arrows and a
 * DaysFrame grid that holds the actual date. The grid is the source of truth: setDate and getDate
 * go straight to it, and its "month" property change pushes the year and month back into the
 * spinner and combo. Changes made in the combo or spinner are sent on to the grid through
 * listeners. The static askForDate wraps the panel in an OK/Cancel dialog.
 */
package org.jallerex.utils.swing.date;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.swing.ArrowAction;
import org.jallerex.utils.swing.ArrowIcon;
import org.jallerex.utils.swing.LeftPanel;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyFrame;
import org.jallerex.utils.swing.MySpinner;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.PlainButton;
import org.jallerex.utils.swing.SimpleListCellRenderer;

public class DatePicker extends JPanel {

	private MyComboBox combo;
	private JSpinner spinner;
	private DaysFrame days;
	
	public DatePicker() {
		this(new Date());
	}
	
	public DatePicker(Date date) {
		if (date == null) {
			date = new Date();
		}
		setLayout(new BorderLayout());
		// Items are Integer month indexes as used by Calendar.MONTH; the renderer shows each one
		// as a full month name in the panel's locale, so 0 appears as January.
		combo = new MyComboBox(ArrayUtils.asList(ArrayUtils.createIntegerSeries(0, 1, 12)).toArray(new Integer[12]));
		combo.setPreferredSizeByContent(true);
		combo.setRenderer(new SimpleListCellRenderer() {
			@Override
			protected String getCellText(Object value) {
				Calendar cal = Calendar.getInstance();
				// Clearing the calendar first means only the month set here affects the formatted
				// name.
				cal.clear();
				cal.set(Calendar.MONTH, (Integer)value );
				return new SimpleDateFormat("MMMM", getLocale()).format(cal.getTime());
			}			
		});
		combo.setMaximumRowCount(12);
		// The year runs from 1900 to 3000 in steps of one; the "0" pattern shows it without
		// grouping, so 2024 is not shown as "2,024".
		spinner = new MySpinner(new SpinnerNumberModel(1900, 1900, 3000, 1));
		spinner.setEditor(new JSpinner.NumberEditor(spinner, "0"));
		spinner.setMaximumSize(spinner.getPreferredSize());
		add(new LeftPanel(new PlainButton(new ArrowAction(ArrowIcon.Type.LEFT) {
								@Override
								public void actionPerformed(ActionEvent e) {
									// The arrows move the grid and then copy its new month into
									// the combo, so both show the same month.
									days.moveMonth(-1);
									combo.setSelectedItem(days.getCurrentCalendar().get(Calendar.MONTH));
								}
							}),
						combo,
						new PlainButton(new ArrowAction(ArrowIcon.Type.RIGHT) {
								@Override
								public void actionPerformed(ActionEvent e) {
									days.moveMonth(1);
									combo.setSelectedItem(days.getCurrentCalendar().get(Calendar.MONTH));
								}
							}),
						spinner)
				, BorderLayout.PAGE_START );
		add(days = new DaysFrame(), BorderLayout.CENTER);
		days.addPropertyChangeListener("month", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				setCalendar(days.getCurrentCalendar());
			}
		});
		// This runs before the combo and spinner listeners are added, so filling them in at
		// start-up does not feed the values back into the grid.
		setDate(date);
		combo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Integer item = (Integer)((JComboBox)e.getSource()).getSelectedItem();
				// The selected item can be null when nothing is selected, and then the grid is
				// left unchanged.
				if (item != null) {
					days.setMonth(item);
				}
           }
		});
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				days.setYear((Integer)spinner.getValue());
			}
		});
		// Deferred so the focus request runs after construction, once the panel can be inside a
		// window.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				days.requestFocusInWindow();				
			}
		});
	}
	
	private void setCalendar(Calendar cal) {
		spinner.setValue(cal.get(Calendar.YEAR));
		combo.setSelectedItem(cal.get(Calendar.MONTH));
	}

	public void setDate(Date date) {
		days.setDate(date);
		setCalendar(days.getCurrentCalendar());
	}

	public Date getDate() {
		return days.getDate();
	}
	
	/**
	 * Stand-alone demo that shows a picker set to today in its own main window.
	 */
	public static void main(String[] args) {
		MySwingUtils.initLookAndFeel();
		MyFrame frame = new MyFrame();
		frame.add(new DatePicker());
		frame.makeMainWindow();
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}


	/**
	 * Returns the chosen date on OK and null on Cancel; a null start date opens on today.
	 */
	public static Date askForDate(Date date, Component comp) {
		DatePicker p = new DatePicker(date);
		if (MyDialog.launchOkCancelDialog(comp, "Date", p)) {
			return p.getDate();
		}
		return null;
	}

}
