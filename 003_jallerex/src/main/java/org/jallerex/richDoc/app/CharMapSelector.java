/*
 * Shows, as a 16×16 icon on a label, the locale of the character mapper active in
 * RichViewCharMapper, and moves to the next entry of a fixed list of mapper names on each mouse
 * press. The text is read from the current mapper at paint time, so the icon follows a mapper set
 * elsewhere after a repaint.
 */
package org.jallerex.richDoc.app;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.jallerex.richDoc.RichViewCharMapper;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.misc.charMapper.CharMapper;
import org.jallerex.utils.swing.MySwingUtils;

public class CharMapSelector extends JLabel
{
    public CharMapSelector()
    {
        setIcon(new Icon()
        {
            public void paintIcon(Component c, Graphics g, int x, int y)
            {
                paintIconImpl(c, g, x, y);
            }
            
            public int getIconWidth()
            {
                return 16;
            }
            
            public int getIconHeight()
            {
                return 16;
            }
        });
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                rotate();
            }
        });
    }
    
    /**
     * mapIndex starts at 0, the null entry, but the constructor never calls setMapper, so the
     * first press selects "cs_qwerty".
     */
    private String[] maps = new String[] { null, "cs_qwerty" };
    private int mapIndex;
    
    protected void paintIconImpl(Component c, Graphics g, int x, int y)
    {
        // draw square background
        g.setColor(new Color(0x316ac5));
        g.fillRect(x, y, 16, 16);
        // draw locale name
        g.setColor(Color.WHITE);
        Font oldFont = g.getFont();
        Font f = new Font("Dialog", Font.PLAIN, 11);
        FontMetrics m = g.getFontMetrics(f);
        String text = getLocaleName();
        Rectangle2D b = m.getStringBounds(text, g);
        MySwingUtils.setTextAntialiasing(g, true);
        g.setFont(f);
        // Centers the text horizontally: a width of 14 gives an offset of (16 − 14) / 2 = 1. The
        // baseline is 12 px below the top.
        g.drawString(text, MathUtils.round(x + (16 - b.getWidth()) / 2), y + 12);
        // Restores the caller's font so later painting with the same Graphics is unaffected.
        g.setFont(oldFont);
    }
    
    private String getLocaleName()
    {
        CharMapper mapper = RichViewCharMapper.getMapper();
        // With no mapper the label reads "EN"; otherwise it shows the mapper's locale in upper
        // case.
        return mapper != null ? mapper.getLocale().toUpperCase() : "EN";
    }
    
    public void rotate()
    {
        // Wraps around the list: with two entries the index goes 0, 1, 0.
        mapIndex = (mapIndex + 1) % maps.length;
        RichViewCharMapper.setMapper(maps[mapIndex]);
        repaint();
    }
}
