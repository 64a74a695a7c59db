/*
 * Pairs a BufferedImage with a Graphics2D that draws into it, and derives soft drop-shadow masks.
 * shadow() first marks each pixel whose value is not exactly transparent black. For every pixel it
 * then counts the marked pixels inside a disc of the given radius and writes black, with alpha
 * proportional to that fraction, into a blank image of the same size and type.
 */
package org.jallerex.utils.bitmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.jallerex.utils.math.MathUtils;

public class BufferedGraphics {
    private BufferedImage image;
    private Graphics2D graphics;

    /**
     * A non-null colour fills the whole image and the previous drawing colour is restored
     * afterwards; null leaves the new image as created.
     */
    public BufferedGraphics(int width, int height, int type, Color color) {
        image = new BufferedImage(width, height, type);
        graphics = image.createGraphics();
        if (color != null) {
            Color oldColor = graphics.getColor();
            graphics.setColor(color);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.setColor(oldColor);
        }
    }

    public BufferedGraphics(int width, int height, int type) {
        this(width, height, type, Color.WHITE);
    }

    public BufferedGraphics(BufferedGraphics g) {
        this(g.getImage());
    }

    /**
     * Copies only the size and type, not the pixels, so the result starts blank; the copy
     * constructor above does the same.
     */
    public BufferedGraphics(BufferedImage image) {
        this(image.getWidth(), image.getHeight(), image.getType(), null);
    }

    /**
     * Wraps the given image itself, sharing its pixels; no Graphics2D is created here.
     */
    public BufferedGraphics(BufferedImage image, boolean use) {
        this.image = image;
    }

    public Graphics2D getGraphics() {
        return graphics;
    }

    public BufferedImage getImage() {
        return image;
    }

    public BufferedGraphics shadow(double radius, double darkest) {
        Point[] circle = circle(radius);

        BufferedGraphics newG = new BufferedGraphics(this);

        boolean[][] bitmap = new boolean[image.getWidth()][image.getHeight()];

        // Only the exact value 0x00000000 counts as empty; a pixel with alpha 0 but nonzero colour
        // bits is still treated as covered.
        int transparent = new Color(0, 0, 0, 0).getRGB();
        for (int j = 0; j < image.getHeight(); j++) {
            for (int i = 0; i < image.getWidth(); i++) {
                bitmap[i][j] = image.getRGB(i, j) != transparent;
            }
        }

        for (int j = 0; j < image.getHeight(); j++) {
            for (int i = 0; i < image.getWidth(); i++) {
                int hits = 0;
                for (Point p : circle) {
                    int xx = i + p.x;
                    int yy = j + p.y;
                    // Offsets that fall outside the image count as uncovered, so shadows fade near
                    // the borders.
                    if (xx >= 0 && xx < image.getWidth() && yy >= 0 && yy < image.getHeight() && bitmap[xx][yy])
                        hits++;
                }
                // Example: radius 2 gives 9 offsets; if 6 are covered and darkest is 0.6, alpha is
                // 6/9 × 0.6 × 255 = 102. The min caps alpha when darkest exceeds 1.
                int c = Math.min(255, MathUtils.round(((double) hits / circle.length) * darkest * 255));
                newG.getImage().setRGB(i, j, new Color(0, 0, 0, c).getRGB());
            }
        }

        return newG;

    }

    private Point[] circle(double radius) {
        ArrayList<Point> circle = new ArrayList<Point>();
        // Rounding up bounds the square of candidate offsets; only offsets strictly closer than
        // radius are kept, so radius 2 keeps the centre, 4 edge neighbours and 4 diagonals.
        int ir = MathUtils.ceil(radius);
        for (int j = -ir; j <= ir; j++) {
            for (int i = -ir; i <= ir; i++) {
                double r = Math.sqrt(i * i + j * j);
                if (r < radius)
                    circle.add(new Point(i, j));
            }
        }
        return circle.toArray(new Point[circle.size()]);
    }

    public void clear() {
        for (int j = 0; j < image.getHeight(); j++) {
            for (int i = 0; i < image.getWidth(); i++) {
                // Writing 0 makes every pixel transparent black on ARGB images.
                image.setRGB(i, j, 0);
            }
        }

    }
}
