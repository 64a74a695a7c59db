/*
 * Per-pixel colour filters for AWT images and Swing icons. Each filter is an RGBImageFilter fed
 * through a FilteredImageSource. filterImage therefore returns a new Toolkit image whose pixels
 * come from the source, and leaves the source unmodified. filterIcon wraps such an image in a new
 * ImageIcon. The filters give partial greyscale, brightness and saturation through ColorManager, a
 * contrast curve, and alpha fading.
 */
package org.jallerex.utils.bitmap;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.RGBImageFilter;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.lang.LazyIcon;
import org.jallerex.utils.math.MathUtils;

public class FilterUtils {

    public static Image filterImage(Image image, ImageFilter filter) {
        FilteredImageSource filteredSrc = new FilteredImageSource(image
                .getSource(), filter);
        return Toolkit.getDefaultToolkit().createImage(filteredSrc);
    }

    public static ImageIcon filterIcon(ImageIcon icon, ImageFilter filter) {
        Image image = icon.getImage();
        Image filteredImage = filterImage(image, filter);
        ImageIcon filteredIcon = new ImageIcon(filteredImage);
        return filteredIcon;
    }

    /**
     * Moves each channel toward the pixel's grey average by strength; alpha is kept.
     */
    private static class BwFilter extends RGBImageFilter {
        private double strength;

        public BwFilter(double strength) {
            this.strength = strength;
        }

        public int filterRGB(int x, int y, int rgb) {
            Color c = new Color(rgb, true);
            // Example: (200,100,0) at strength 0.5 has average 100, so bw is 50 and orig is 0.5,
            // giving (150,100,50); strength 0 leaves the colour unchanged and 1 gives full grey.
            double bw = (c.getRed() + c.getGreen() + c.getBlue()) / 3.0
                    * strength;
            double orig = (1 - strength);

            return new Color((int) Math.round(c.getRed() * orig + bw),
                    (int) Math.round(c.getGreen() * orig + bw), (int) Math
                            .round(c.getBlue() * orig + bw), c.getAlpha())
                    .getRGB();
        }
    }

    /**
     * Delegates each pixel to ColorManager.modifyColor with fixed brightness and saturation
     * factors.
     */
    private static class BrightnessFilter extends RGBImageFilter {

        private double brightness;

        private double saturation;

        public BrightnessFilter(double brightness, double saturation) {
            this.brightness = brightness;
            this.saturation = saturation;
        }

        public int filterRGB(int x, int y, int rgb) {
            Color c = new Color(rgb, true);
            return ColorManager.modifyColor(c, brightness, saturation).getRGB();
        }
    }

    /**
     * Remaps intensity with contrastFunction, using separate strengths for dark and light pixels.
     */
    public static class ContrastFilter extends RGBImageFilter {

        private double blackStrength;

        private double whiteStrength;

        public ContrastFilter(double strength) {
            this.blackStrength = strength;
            this.whiteStrength = strength;
        }

        public ContrastFilter(double blackStrength, double whiteStrength) {
            this.blackStrength = blackStrength;
            this.whiteStrength = whiteStrength;
        }

        public int filterRGB(int x, int y, int rgb) {
            // The single-argument Color constructor ignores alpha, so every output pixel is fully
            // opaque.
            Color c = new Color(rgb);

            double i = intensity(c);
            boolean isDark = i < 0.5;

            // Intensity is mapped from 0..1 to -1..1, curved and mapped back. Example: i 0.25 with
            // strength 2 gives arg -0.5, then -0.707, so newI is about 0.146 and the pixel
            // darkens; a strength above 1 raises contrast.
            double newI = (contrastFunction(i * 2 - 1,
                    isDark ? blackStrength : whiteStrength) + 1) / 2;

            if (isDark) {
                // Dark pixels are scaled toward black by the intensity ratio; light pixels instead
                // scale their distance from 255, so whites move toward white.
                double r = newI / i;
                c = new Color(MathUtils.round(c.getRed() * r), MathUtils
                        .round(c.getGreen() * r), MathUtils
                        .round(c.getBlue() * r));

            } else {

                double r = (1 - newI) / (1 - i);

                c = new Color(255 - MathUtils.round((255 - c.getRed()) * r),
                        255 - MathUtils.round((255 - c.getGreen()) * r),
                        255 - MathUtils.round((255 - c.getBlue()) * r));

            }

            return c.getRGB();
        }
    }

    public static ImageIcon filterBlackWhite(ImageIcon icon, double strength) {
        return filterIcon(icon, new BwFilter(strength));
    }

    public static double contrastFunction(double arg, double strength) {
        // The curve keeps the sign of arg and raises its magnitude to 1/strength, so -1, 0 and 1
        // stay fixed and values in [-1,1] stay in range.
        if (arg < 0)
            return -Math.pow(-arg, 1 / strength);
        return Math.pow(arg, 1 / strength);
    }

    public static double intensity(Color c) {
        // Average of the three channels on a 0–1 scale: white gives 1.0 and black gives 0.
        return ((double) (c.getGreen() + c.getBlue() + c.getRed())) / 765.0;
    }

    public static Image filterBlackWhite(Image image, double strength) {
        return filterImage(image, new BwFilter(strength));
    }

    public static Image filterBrightness(Image image, double brightness,
            double saturation) {
        return filterImage(image, new BrightnessFilter(brightness, saturation));
    }

    public static Icon blend(Icon icon, final double strength) {
        return filterIcon(LazyIcon.resolve(icon), new RGBImageFilter() {

            public int filterRGB(int x, int y, int rgb) {
                Color c = new Color(rgb, true);
                // Only alpha changes, scaled by 1 − strength; e.g. strength 0.25 turns alpha 200
                // into 150.
                return new Color(c.getRed(), c.getGreen(), c.getBlue(),
                        MathUtils.round((1 - strength) * c.getAlpha()))
                        .getRGB();
            }

        });
    }

}
