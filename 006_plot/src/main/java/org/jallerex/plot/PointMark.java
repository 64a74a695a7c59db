/*
 * Enumerates the marker shapes drawn at data points; each constant turns a small box around the
 * point into an AWT Shape, and draw strokes its outline without filling it. getIcon paints the
 * same marker into a 16 by 16 icon in the component's foreground color, so a constant can be shown
 * as a picture wherever an icon is wanted.
 */
package org.jallerex.plot;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;

import javax.swing.Icon;

import org.jallerex.utils.geom.geom2d.CompoundShape;
import org.jallerex.utils.geom.geom2d.Ellipse;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.swing.MySwingUtils;

public enum PointMark implements IconProvider {

    plus {

        protected Shape getShape(Rectangle rect) {
            // The plus mark is the box's horizontal and vertical axes drawn as two segments.
            return new CompoundShape(new IShape2D[]{rect.getXAxis(), rect.getYAxis()}).toAwt();
        }
    },
    ex {

        protected Shape getShape(Rectangle rect) {
            rect = rect.inflate(0.85);
            // The ex mark is the two diagonals of the box after inflate(0.85).
            return new CompoundShape(new IShape2D[]{rect.getDiagonal(), rect.getMinorDiagonal()}).toAwt();
        }
    },
    triangle {

        @Override
        protected Shape getShape(Rectangle rect) {
            return rect.inflate(1.0).polygon(3, 0.25).toAwt();
        }
    },
    square {

        @Override
        protected Shape getShape(Rectangle rect) {
            return rect.toAwt();
        }
    },
    diamond {

        @Override
        protected Shape getShape(Rectangle rect) {
            return rect.inflate(1.2).polygon(4).toAwt();
        }
    },
    asterisk {

        @Override
        protected Shape getShape(Rectangle rect) {
            return rect.asterisk(5, 0.25).toAwt();
        }
    },
    star {

        @Override
        protected Shape getShape(Rectangle rect) {
            return rect.star(5, 0.5, 0.25).toAwt();
        }
    },
    circle {

        @Override
        protected Shape getShape(Rectangle rect) {
            return new Ellipse(rect.inflate(1.0)).toAwt();
        }
    };

    public void draw(Graphics2D g, Point p, double h) {
        // Builds a box from the single point p and inflates it by h/4 on each axis; the icon
        // passes h = 16, so the inflate amount there is 4.
        Rectangle rect = new Rectangle(new Point[]{p}).inflate(h / 4, h / 4);
        g.draw(getShape(rect));
    }

    /**
     * Each constant maps the box around the point to the outline it draws.
     */
    protected abstract Shape getShape(Rectangle rect);

    public Icon getIcon() {
        return new Icon() {

            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                // Marker color follows the host component's foreground, with antialiasing on.
                g.setColor(c.getForeground());
                MySwingUtils.setAntialiasing(g, true);
                // Centered at (x+8, y+8) with h = 16, matching the 16 pixel width and height
                // reported below.
                draw((Graphics2D)g, new Point(x + 8, y + 8), 16);
            }

            @Override
            public int getIconWidth() {
                return 16;
            }

            @Override
            public int getIconHeight() {
                return 16;
            }
        };
    }
}
