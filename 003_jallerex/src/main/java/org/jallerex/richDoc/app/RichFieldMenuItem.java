/*
 * A menu item whose label is drawn by an inner RichField built from markup. JMenuItem itself holds
 * only the text " ", so it still paints the background, the armed state and the icon but no label.
 * paintComponent shifts the graphics past the look-and-feel padding and the icon, then paints the
 * field there. getPreferredSize adds the same offsets to the field's size.
 */
package org.jallerex.richDoc.app;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

import org.jallerex.richDoc.RichField;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.lang.StringUtils;

public class RichFieldMenuItem extends JMenuItem {
  public RichFieldMenuItem(String title) {
    super(" ");

    inner = new RichField(false);
    inner.setFont(getFont());
    inner.setBorder(null);
    inner.setOpaque(false);
    inner.setBackground(null);
    // Whitespace runs in the title are collapsed before the markup is parsed.
    inner.setParagraph(Paragraph.fromMarkup(StringUtils.consolidateWhitespaces(title)));
  }

  public RichFieldMenuItem(Action action) {
    this((String) action.getValue(Action.NAME));
    // The wrapper reports NAME as " " and ignores writes to NAME, so setAction cannot put the
    // plain name back as the item's text. Every other call is passed to the original action.
    setAction(new Action() {

      @Override
      public Object getValue(String key) {
        return key.equals(Action.NAME) ? " " : action.getValue(key);
      }

      @Override
      public void putValue(String key, Object value) {
        if (!key.equals(Action.NAME)) {
          action.putValue(key, value);
        }
      }

      @Override
      public void setEnabled(boolean b) {
        action.setEnabled(b);
      }

      @Override
      public boolean isEnabled() {
        return action.isEnabled();
      }

      @Override
      public void addPropertyChangeListener(PropertyChangeListener listener) {
        action.addPropertyChangeListener(listener);
      }

      @Override
      public void removePropertyChangeListener(PropertyChangeListener listener) {
        action.removePropertyChangeListener(listener);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        action.actionPerformed(e);
      }
    });
  }

  public RichFieldMenuItem(String title, Icon icon) {
    this(title);
    setIcon(icon);
    setDisabledIcon(icon);
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    IntPoint pad = getPad();
    if (getIcon() != null) {
      pad = pad.plus(getIcon().getIconWidth() + 1, 0);
    }
    g.translate(pad.getX(), pad.getY());
    inner.setLocation(0, 0);
    inner.setSize(getWidth(), getHeight());
    ButtonModel model = getModel();
    // While the item is armed, the text takes the look and feel's selection foreground so it stays
    // readable on the highlight.
    inner.setForeground(model.isArmed() ? UIManager.getColor("MenuItem.selectionForeground") : getForeground());
    inner.paint(g);
    g.translate(-pad.getX(), -pad.getY());
  }

  private IntPoint getPad() {
    // The Windows menu UI gets a 15 px left offset. Every other UI gets 6 px, plus 1 px down.
    return ui.getClass().getName().endsWith(".WindowsMenuItemUI") ? new IntPoint(15, 0) : new IntPoint(6, 1);
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension d = inner.getPreferredSize();
    // The height is never less than JMenuItem's own height, so a short rich label still gets a
    // normal row.
    d.height = Math.max(d.height, super.getPreferredSize().height);
    d.width += getPad().getX();
    if (getIcon() != null) {
      d.width += getIcon().getIconWidth() + 1;
    }
    return d;
  }

  RichField inner = new RichField();
}
