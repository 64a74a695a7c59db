/*
 * Right-pointing triangle; the left-pointing shape turned by pi.
 */
package org.jallerex.utils.icons;

public class IconRight extends IconArrow {

    @Override
    protected double getAngle() {
        return Math.PI;
    }

}
