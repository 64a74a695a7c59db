/*
 * Right-pointing arrow; the left-pointing shape turned by pi.
 */
package org.jallerex.utils.icons;

public class IconAltRight extends IconAltArrow {

    @Override
    protected double getAngle() {
        return Math.PI;
    }
    
}
