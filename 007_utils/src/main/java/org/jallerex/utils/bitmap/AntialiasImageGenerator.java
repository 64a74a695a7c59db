/*
 * Supersampling image generator: the base renderImage draws at getDimension() size, then the image
 * is resampled down by getAlpha() on each axis and postProcessAntialiased runs on the reduced
 * result.
 */
package org.jallerex.utils.bitmap;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

public abstract class AntialiasImageGenerator extends ImageGenerator {

    public int getAlpha() {
        return 4;
    }

    public BufferedImage renderImage() {
        image = super.renderImage();
        if (getAlpha() > 1)
            image = BitmapUtils.resample(BitmapUtils.toBufferedImage(image),
                    new Dimension(image.getWidth() / getAlpha(),
                            image.getHeight() / getAlpha()));
        postProcessAntialiased();
        return image;
    }

    protected void postProcessAntialiased() {
    }

}
