/*
 * Template for generating a PNG file. run() calls renderImage, which asks getDimension for the
 * size and creates an ARGB image. It lets configureGraphics and render draw through the shared g
 * field, disposes g, and then calls postProcess. run() writes the result to getFileName() plus
 * ".png". Subclasses supply render, getDimension and getFileName, and render must draw only
 * through g while it is live.
 */
package org.jallerex.utils.bitmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public abstract class ImageGenerator {

    /**
     * Graphics context shared with subclass hooks; it is valid only inside configureGraphics,
     * render and getDimension.
     */
    protected Graphics2D g;

    protected BufferedImage image;

    public void run() {
        BufferedImage image = renderImage();
        String fileName = getFileName();
        try {
            ImageIO.write(image, "png", new File(fileName + ".png"));
        } catch (IOException e) {
            // Write failures are printed, not thrown, so one failed file does not stop a loop of
            // generators such as the per-enum clones.
            e.printStackTrace();
        }
    }

    protected void postProcess() {
    }

    public BufferedImage renderImage() {
        // a temporary graphics context is available while getDimension() runs
        BufferedImage dummy = new BufferedImage(1, 1,
                BufferedImage.TYPE_INT_ARGB);
        g = dummy.createGraphics();
        Dimension dim = getDimension();
        g.dispose();

        image = new BufferedImage(dim.width, dim.height,
                BufferedImage.TYPE_INT_ARGB);

        // Reset so the finally block disposes only a context created here; if createGraphics
        // throws, g stays null.
        g = null;
        try {
            g = image.createGraphics();
            configureGraphics();
            render();
        } finally {
            if (g != null)
                g.dispose();
        }
        postProcess();
        return image;
    }

    protected void configureGraphics() {
    }

    protected String[] getKeys() {
        return new String[1];
    }

    protected abstract void render();

    protected abstract Dimension getDimension();

    public int w() {
        // w() and h() call getDimension on every use.
        return getDimension().width;
    }

    public int h() {
        return getDimension().height;
    }

    protected abstract String getFileName();

    protected void renderBackground() {
        // The default background is opaque white; a subclass returning null skips the fill. Call
        // this only from render, while g is live.
        Color color = getBackground();
        if (color != null) {
            Color oldColor = g.getColor();
            g.setColor(color);
            Dimension dim = getDimension();
            g.fillRect(0, 0, dim.width, dim.height);
            g.setColor(oldColor);
        }
    }

    public Color getBackground() {
        return new Color(0xffffff);
    }

    public void opaque(Color backColor) {
        // Replaces image with a copy made by rgbCopy against backColor and converted back through
        // argbCopy.
        image = BitmapUtils.argbCopy(BitmapUtils
                .rgbCopy(image, backColor));
    }

}
