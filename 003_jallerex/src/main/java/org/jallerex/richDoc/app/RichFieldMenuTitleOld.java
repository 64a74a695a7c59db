/*
 * A disabled JMenuItem used as a title row. It paints an inner RichField built from markup over
 * the "Button.select" colour, or "Label.background" when the look and feel has no such colour.
 * Painting and preferred size both move the text 15 px right, plus the icon width and 1 px when
 * there is an icon.
 */
package org.jallerex.richDoc.app;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

import org.jallerex.richDoc.RichField;
import org.jallerex.richDoc.model.Paragraph;

public class RichFieldMenuTitleOld extends JMenuItem
{
  public RichFieldMenuTitleOld(String title)
  {
    inner = new RichField(false);
    // A disabled item cannot be chosen from the menu. For the same reason Swing paints its
    // disabled icon, which is why the two-argument constructor sets both icons to the same image.
    setEnabled(false);
    inner.setFont(getFont());
    inner.setParagraph(Paragraph.fromMarkup(title));
    Color color = UIManager.getColor("Button.select");
    if (color == null)
    {
      color = UIManager.getColor("Label.background");
    }
    setBackground(color);
    inner.setBorder(null);
    inner.setBackground(color);
  }

  public RichFieldMenuTitleOld(String title, Icon icon)
  {
    this(title);
    setIcon(icon);
    setDisabledIcon(icon);
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    int pad = getPad();
    if (getDisabledIcon() != null)
    {
      pad += getDisabledIcon().getIconWidth() + 1;
    }
    // The text is also moved 1 px down. The translation is undone afterwards so later painting
    // with g is not shifted.
    g.translate(pad, 1);
    inner.setSize(getWidth(), getHeight());
    inner.paint(g);
    g.translate(-pad, -1);
  }

  private int getPad()
  {
    return 15;
  }

  @Override
  public Dimension getPreferredSize()
  {
    Dimension d = inner.getPreferredSize();
    d.height = Math.max(d.height, super.getPreferredSize().height);
    d.width += getPad();
    if (getDisabledIcon() != null)
    {
      d.width += getDisabledIcon().getIconWidth() + 1;
    }
    return d;
  }

  RichField inner = new RichField();
}
