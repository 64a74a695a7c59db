/*
 * Stacks a title label at the top of a border layout, with an optional component filling the
 * center below it; the title text can be changed later through the label.
 */
package org.jallerex.utils.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Panel with title and optional inner component.
 * The title is separate component and inner component is
 * placed under it.
 */
@SuppressWarnings("serial")
public class CompactTitlePanel extends JPanel
{
  private JLabel label;

  public CompactTitlePanel(String title) {

    // Without a border argument the label gets empty padding of 1, 3, 3 and 1 pixels for top,
    // left, bottom and right.
    this(title, null, new EmptyBorder(1, 3, 3, 1));
  }

  public CompactTitlePanel(String title, Component inner)
  {
    this(title, inner, new EmptyBorder(1, 3, 3, 1));
  }

  public CompactTitlePanel(String title, Component inner, Border border)
  {
    super(new BorderLayout());
    label = new JLabel(title);
    label.setBorder(border);
    label.setForeground(UIManager.getColor("TitledBorder.titleColor"));
    this.add(label, BorderLayout.PAGE_START);
    // A null inner component leaves the center empty, so only the title shows.
    if (inner != null) this.add(inner, BorderLayout.CENTER);
  }
  
  public void setTitle(String title)
  {
    label.setText(title);
  }
}
