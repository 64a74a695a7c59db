package org.jallerex.utils.swing.cellEditors;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;

import org.jallerex.utils.swing.ButtonTextField;

/**
 * Text field holding a file path, with a "..." button that opens a file chooser.
 */
public class FileTextField extends ButtonTextField
  {
  public FileTextField()
    {
    setButton(new JButton(new AbstractAction("...")
        {
        public void actionPerformed(ActionEvent e)
          {
          JFileChooser chooser = new JFileChooser();
          // The chooser starts at the path currently typed in the field.
          chooser.setSelectedFile(new File(getText()));
          // The field is updated only when the user approves a file, so cancelling keeps the old
          // text.
          if (chooser.showDialog(FileTextField.this, "Select") == JFileChooser.APPROVE_OPTION)
            setText(chooser.getSelectedFile().toString());
          }
        }));
    }
  }
