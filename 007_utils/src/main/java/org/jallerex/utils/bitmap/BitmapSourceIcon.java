/*
 * Builds a 16×16 icon from a PNG that lies beside a class's source. render() reads the file named
 * by getSourceName, keys out the top-left pixel's colour as transparent, scales to 16×16 and draws
 * through the generator's graphics. The output path is built the same way, but from getDestClazz()
 * instead of the subclass.
 */
package org.jallerex.utils.bitmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jallerex.utils.lang.ClassUtils;

public abstract class BitmapSourceIcon extends ImageGenerator {

    protected void render() {
        BufferedImage bmp = null;
        try {
            // argbCopy supplies an alpha channel, so the transparent substitution below has
            // somewhere to go.
            bmp = BitmapUtils.argbCopy(ImageIO.read(new File(getSourceName())));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read icon source " + getSourceName(), e);
        }
        // The corner pixel defines the key colour: if it is opaque white, every opaque white pixel
        // becomes fully transparent.
        BitmapUtils.substituteColor(bmp, new Color(bmp.getRGB(0, 0), true), new Color(0, 0, 0, 0));
        bmp = BitmapUtils.resample(bmp, new Dimension(16, 16));
        g.drawImage(bmp, 0, 0, null);

    }

    protected String getSourceName() {
        return getSourcePrefix() + "/" + ClassUtils.getLocalClassPath(getClass()) + "/" + getSourceShortName() + ".png";
    }

    protected String getFileName() {
        return getSourcePrefix() + "/" + ClassUtils.getLocalClassPath(getDestClazz()) + "/" + getSourceShortName();
    }

    protected Class getDestClazz() {
        return null;
    }

    protected String getSourceShortName() {
        return "short";
    }

    protected String getSourcePrefix() {
        return "src";
    }

    protected Dimension getDimension() {
        // With the default alpha of 1 the canvas is exactly 16×16, matching the resampled bitmap
        // drawn at the origin.
        return new Dimension(16 * getAlpha(), 16 * getAlpha());
    }

    public int getAlpha() {
        return 1;
    }

}
