/*
 * Holds an RGB colour as three doubles on the 0–255 scale so colours can be added, subtracted,
 * scaled and blended without intermediate rounding; alpha is dropped. Only getAsColor rounds the
 * components and passes them through MathUtils.trim to build a Color again.
 */
package org.jallerex.utils.bitmap;

import java.awt.Color;

import org.jallerex.utils.math.MathUtils;

public class ColorVector {

	double red, green, blue;

	public ColorVector(double red, double green, double blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public ColorVector(Color color) {
		this.red = color.getRed();
		this.green = color.getGreen();
		this.blue = color.getBlue();
	}

	public ColorVector sum(ColorVector cv) {
		return new ColorVector(red + cv.red, green + cv.green, blue + cv.blue);
	}

	public ColorVector diff(ColorVector cv) {
		return new ColorVector(red - cv.red, green - cv.green, blue - cv.blue);
	}

	public ColorVector scale(double scale) {
		return new ColorVector(red * scale, green * scale, blue * scale);
	}

	public Color getAsColor() {
		return new Color(
			   MathUtils.trim(MathUtils.round(red),0,256),
			   MathUtils.trim(MathUtils.round(green),0,256),
			   MathUtils.trim(MathUtils.round(blue),0,256));
	}

	public ColorVector combine(Color peer,double weight) {
	    return combine(new ColorVector(peer),weight);
   }

	public ColorVector combine(ColorVector peer,double weight) {
        // Weight 1 yields this colour and 0 yields the peer; e.g. (200,0,0) combined with
        // (0,0,100) at weight 0.25 gives (50,0,75).
        return scale(weight).sum(peer.scale(1-weight));
    }


    public double magnitude() {
        // Euclidean length; applied to a diff it gives the distance between two colours.
        return Math.sqrt(red*red+blue*blue+green*green);
    }


    public boolean equals(Object obj){
        if (!(obj instanceof ColorVector))
            return false;
        ColorVector peer=(ColorVector) obj;
        // Components are compared for exact double equality, so values that differ only by
        // rounding are unequal.
        return red==peer.red && green==peer.green && blue==peer.blue;
    }

}
