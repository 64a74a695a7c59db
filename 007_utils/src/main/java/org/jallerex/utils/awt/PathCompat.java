/*
 * Reports the winding rule of a Shape. GeneralPath is read directly, a Path2D is read through a
 * cached reflective Method, and every other shape, or a failed call, falls back to even-odd.
 */
package org.jallerex.utils.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.lang.reflect.Method;

// looks up java.awt.geom.Path2D reflectively, so that this class also loads where Path2D is missing
public class PathCompat {
    /**
     * Set during class initialization; getPath2dClazz also assigns method. method has no
     * initializer, so the value written here survives; adding one such as "= null" would wipe it
     * after this line runs.
     */
    static Class<Shape> path2dClazz = getPath2dClazz();
    private static Method method;

    public static int getWindingRule(Shape s) {
        if (s instanceof GeneralPath) {
            return ((GeneralPath) s).getWindingRule();
        } else if (path2dClazz != null && path2dClazz.isInstance(s)) {
            try {
                return (Integer) method.invoke(s);
            } catch (Throwable e) {
                e.printStackTrace();
                // The invocation failed, so the stack trace is printed and even-odd is reported
                // rather than propagating the error.
                return GeneralPath.WIND_EVEN_ODD;
            }
        } else {
            return GeneralPath.WIND_EVEN_ODD;
        }
    }

    @SuppressWarnings("unchecked")
	private static Class<Shape> getPath2dClazz() {
        try {
            Class<Shape> clazz = (Class<Shape>) Class.forName("java.awt.geom.Path2D");
            method = clazz.getMethod("getWindingRule");
            return clazz;
        } catch (Throwable e) {
            return null;
        }
    }	
}
