/*
 * Turns an image into a mosaic of flat-colored hexagonal cells. run makes two passes over every
 * pixel: the first groups each source RGB value under the cell key that getDestPoint returns, and
 * the second paints each pixel with the mean color of its cell. getDestPoint rotates the pixel
 * position by 15 degrees and then maps it to a (column, row) cell of a hexagon grid sized by
 * diameter. Both passes call getDestPoint with the same arguments, so every key looked up in the
 * second pass was stored in the first.
 */
package org.jallerex.richDoc.io.export.movie.effects;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;

import org.jallerex.utils.bitmap.ColorVector;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.math.MathUtils;

public class HexagonalRasterizer {

    /**
     * Point-to-point height of a hexagon: rows step by three quarters of it and cells are
     * sqrt(3)/2 of it wide.
     */
    private double diameter;

    public HexagonalRasterizer(double diameter) {
        this.diameter = diameter;
    }

    public BufferedImage run(BufferedImage image) {
        BufferedImage dest = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Hashtable<IntPoint, ArrayList<Integer>> map = new Hashtable<IntPoint, ArrayList<Integer>>();
        for (int j = 0; j < image.getHeight(); j++) {
            for (int i = 0; i < image.getWidth(); i++) {
                IntPoint d = getDestPoint(i, j);
                CollectionUtils.addToArrayListMap(map, d, image.getRGB(i, j));
            }
        }
        Hashtable<IntPoint, Integer> colorMap = new Hashtable<IntPoint, Integer>();
        for (IntPoint p : map.keySet()) {
            ColorVector v = new ColorVector(0, 0, 0);
            ArrayList<Integer> colors = map.get(p);
            for (int c : colors) {
                v = v.sum(new ColorVector(new Color(c)));
            }
            // Mean color is the channel sum divided by the sample count; each key has at least one
            // sample because it was created by adding one.
            colorMap.put(p, v.scale(1.0 / colors.size()).getAsColor().getRGB());
        }
        for (int j = 0; j < image.getHeight(); j++) {
            for (int i = 0; i < image.getWidth(); i++) {
                IntPoint d = getDestPoint(i, j);
                dest.setRGB(i, j, colorMap.get(d));
            }
        }
        return dest;
    }

    /**
     * Row comes from the rotated y over rowHeight. Rotated x can be negative for pixels low on the
     * left, so column keys can be negative. With diameter 40, rowHeight is 30 and w is about
     * 34.64.
     */
    private IntPoint getDestPoint(double i, double j) {
        AffineTransform tf = AffineTransform.getRotateInstance(Math.toRadians(15));
        Point2D d = new Point2D.Double(0, 0);
        tf.transform(new Point2D.Double(i, j), d);
        i = d.getX();
        j = d.getY();
        double rowHeight = diameter * 3 / 4;
        int row = (int) (j / rowHeight);
        double q3 = Math.sqrt(3);
        double mod = j - ((double) row) * rowHeight;
        double w = diameter * q3 / 2;
        // Points in the top quarter of a row band fall in the zig-zag zone shared with the row
        // above. For example, rotated y = 35 gives row 1 and mod 5, which is under 10, so a
        // slanted edge decides the cell.
        if (mod < diameter/4) {
            // c counts half-cell-wide columns and x is the offset inside that half column. Whether
            // a half column is even or odd, together with row parity, picks which slanted edge
            // applies.
            int c = MathUtils.ifloor(i / (w/2));
            double x = i - c * (w/2);
            double y = mod;
            if (row % 2 == 0) {
                if (c % 2 == 0) {
                    // Compares x against a line of slope sqrt(3) across the half column; the side
                    // it falls on chooses this row's cell or one in row - 1 above.
                    if (x > (diameter / 4 - y) * q3) {
                        return new IntPoint(c / 2, row);
                    }
                    return new IntPoint(c / 2, row - 1);
                } else {
                    if (x < y * q3) {
                        return new IntPoint((c - 1) / 2, row);
                    }
                    return new IntPoint((c - 1) / 2 + 1, row - 1);
                }
            } else {
                if (c%2==0) {
                    if (x < y * q3) {
                        return new IntPoint(c / 2, row);
                    }
                    return new IntPoint(c / 2, row - 1);
                } else {
                    if (x > (diameter / 4 - y) * q3) {
                        return new IntPoint((c-1) / 2+1, row);
                    }
                    return new IntPoint((c-1) / 2, row - 1);
                }
            }
        } else {
            // Odd rows are shifted by half a cell. With rotated x = 20, row 0 gives column
            // floor(20/34.64) = 0, while an odd row gives floor(37.32/34.64) = 1.
            if (row%2==0) {
                return new IntPoint(MathUtils.ifloor(i/w),row);
            } else {
                return new IntPoint(MathUtils.ifloor((i+w/2)/w),row);
            }
        }
    }
}
