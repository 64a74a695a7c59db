/*
 * Left-pointing triangle; angle zero keeps the unrotated shape.
 */
package org.jallerex.utils.icons;

public class IconLeft extends IconArrow {

    @Override
    protected double getAngle() {
        return 0.0;
    }
}
