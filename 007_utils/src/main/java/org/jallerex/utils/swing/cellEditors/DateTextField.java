/*
 * Text field holding a date formatted to the day, with a "..." button that opens a date picker.
 * The picker starts at the date parsed from the current text, and its choice is formatted back
 * into the field. The text is the only state, so getDate parses it again on each call.
 */
package org.jallerex.utils.swing.cellEditors;

import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;

import org.jallerex.utils.swing.ButtonTextField;
import org.jallerex.utils.swing.date.DatePicker;
import org.jallerex.utils.text.Format;

public class DateTextField extends ButtonTextField
  {
  public DateTextField(Date date)
    {
    super(Format.formatDateDay(date),true);
    setButton(new JButton(new AbstractAction("...")
        {
        public void actionPerformed(ActionEvent e)
          {
          Date date = DatePicker.askForDate(getDate(), DateTextField.this);
          // A null result, as from a cancelled picker, leaves the text unchanged.
          if (date != null)
            setText(Format.formatDateDay(date));
          }
        }));    
    }

  public Date getDate()
    {
    return Format.parseDateDay(getText());
    }  
  }
