/*
 * Search options panel with a history text field keyed by this class's name and two check boxes
 * for whole words and case sensitivity. The getters read these three controls back.
 */
package org.jallerex.utils.misc.textEditor;

import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.HistoryTextField;
import org.jallerex.utils.swing.MyCheckBox;

public class FindPanel extends JPanel {
  private GBContext c = new GBContext(2).setFillBoth().setInsets(3);
  private HistoryTextField what;
  private MyCheckBox chWwo;
  private MyCheckBox chCs;

  public FindPanel() {
    super(new GridBagLayout());

    add(new JLabel("Find what:"), c.weightx(1.0).next(2, 1));

    add(what = new HistoryTextField(FindPanel.class.getName()+".what").selectAll(), c.weightx(1.0).next(2, 1));
    // The preferred width is fixed at 400 pixels, and the height is taken from a fresh empty
    // field, so the field is wide but keeps its normal row height.
    what.setPreferredSize(new Dimension(400,  new HistoryTextField("").getPreferredSize().height));
    
    add(chWwo = new MyCheckBox("wwo", FindPanel.class, "Whole words only"), c.weightx(1.0).next());
    add(chCs = new MyCheckBox("cs", FindPanel.class, "Case sensitive"), c.weightx(1.0).next());
    add(Box.createGlue(), c.weighty(1.0).next(2, 1));
  }

  public String getWhat() { return what.getText(); }
  public boolean getWholeWords() { return chWwo.isSelected(); }
  public boolean getCaseSensitive() { return chCs.isSelected(); }

}
