/*
 * Stores a named series of doubles, appending into fixed 512-value chunks so growth never copies
 * earlier values, and widens the value range on every add. getPoints merges the chunks into one
 * array once and drops them. The static draw and drawPointMarks pair an independent and a
 * dependent series, map each pair through NiceRange into a device rectangle, and stroke a
 * polyline, vertical stems or point marks.
 */
package org.jallerex.plot;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;

import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.BooleanGauge;
import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.lang.StringUtils;

public class Vector implements IVector {

    private static final int CHUNK_SIZE = 512;
    private String name;
    /**
     * Starts as DoubleRange.EMPTY and is widened by each added value.
     */
    private DoubleRange range = DoubleRange.EMPTY;
    private ArrayList<double[]> chunks = new ArrayList<>();
    private int size;
    /**
     * Null until getPoints first merges the chunks.
     */
    private double[] points;

    public Vector(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getBareName() {
        // Text before the first space per StringUtils.getBefore, with the full name passed as the
        // fallback.
        return StringUtils.getBefore(name, " ", name);
    }

    @Override
    public double[] getPoints() {
        if (points == null) {
            // Merge the chunks into one array; no more values can be added afterwards
            points = new double[size];
            for (int i = 0; i < chunks.size(); i++) {
                // The last chunk may be partly filled: with size 1000, chunk 0 copies 512 values
                // and chunk 1 copies 488 values to offset 512.
                System.arraycopy(chunks.get(i), 0, points, i * CHUNK_SIZE, Math.min(CHUNK_SIZE, size - i * CHUNK_SIZE));
            }
            chunks = null;
        }
        return points;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void add(double value) {
        // A new chunk is added only when all existing chunks are full: at size 512 with one chunk,
        // 512 <= 512 adds a second and the value goes to chunk 1, slot 0.
        if (chunks.size() * CHUNK_SIZE <= size) {
            chunks.add(new double[CHUNK_SIZE]);
        }
        chunks.get(size / CHUNK_SIZE)[size % CHUNK_SIZE] = value;
        ++size;
        range = range.adjustInPlace(value);
    }

    @Override
    public DoubleRange getRange() {
        return range;
    }

    @Override
    public String toString() {
        return name;
    }

    public static void draw(Graphics2D g, Rectangle rect, NiceRange rangex, NiceRange rangey, IVector indep, IVector dep, boolean discrete) {
        int s = dep.getPoints().length;
        assert s >= 2;
        // Discrete mode draws a vertical stem from y = 0 to each value; otherwise the points are
        // joined into one polyline.
        if (discrete) {
            for (int i = 0; i < s; ++i) {
                Point p1 = NiceRange.logicalToDevice(rect, rangex, rangey, new Point(indep.getPoints()[i], 0));
                Point p2 = NiceRange.logicalToDevice(rect, rangex, rangey, new Point(indep.getPoints()[i], dep.getPoints()[i]));
                g.draw(new Line(p1, p2).toAwt());
            }
        } else {
            GeneralPath path = new GeneralPath();
            BooleanGauge first = new BooleanGauge(true);
            // Also bounded by both arrays' lengths so a shorter independent series stops the path
            // instead of overrunning.
            for (int i = 0; i < s && indep.getPoints().length > i && dep.getPoints().length > i; ++i) {
                Point p = NiceRange.logicalToDevice(rect, rangex, rangey, new Point(indep.getPoints()[i], dep.getPoints()[i]));
                // The gauge starts true, and its reset result chooses moveTo for the opening point
                // and lineTo afterward.
                if (first.reset()) {
                    path.moveTo((float) p.getX(), (float) p.getY());
                } else {
                    path.lineTo((float) p.getX(), (float) p.getY());
                }
            }
            g.draw(path);
        }
    }

    public static void drawPointMarks(Graphics2D g, Rectangle rect, NiceRange rangex, NiceRange rangey, IVector indep, IVector dep, PointMark mark, int markOccurrence, double h) {
        int s = dep.size();
        // Marks every markOccurrence-th point starting at index 0, so 3 marks indices 0, 3, 6 and
        // so on; the step must be positive or the loop never advances.
        for (int i = 0; i < s; i += markOccurrence) {
            Point p = NiceRange.logicalToDevice(rect, rangex, rangey, new Point(indep.getPoints()[i], dep.getPoints()[i]));
            mark.draw(g, p, h);
        }
    }
}
