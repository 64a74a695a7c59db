/*
 * Left-pointing arrow; angle zero keeps the unrotated shape.
 */
package org.jallerex.utils.icons;

public class IconAltLeft extends IconAltArrow {

    @Override
    protected double getAngle() {
        return 0.0;
    }
    
}
