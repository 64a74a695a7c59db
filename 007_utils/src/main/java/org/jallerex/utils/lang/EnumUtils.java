/*
 * Helpers that build enum sets from varargs and parse enum names with a fallback value.
 */
package org.jallerex.utils.lang;

import java.util.Arrays;
import java.util.EnumSet;

public class EnumUtils
{
    public static <T extends Enum<T>> EnumSet<T> copyOf(T ... values)
    {
        // EnumSet.copyOf rejects an empty collection, so the empty case takes the element type
        // from the varargs array's component type.
        if(values.length == 0) return EnumSet.noneOf((Class<T>) values.getClass().getComponentType());
        return EnumSet.copyOf(Arrays.asList(values));
    }

    public static <T extends Enum<T>> T valueOf(Class<T> clazz, String value)
    {
        // The fallback is the first declared constant; an enum without constants makes this throw
        // ArrayIndexOutOfBoundsException.
        return valueOf(clazz, value, clazz.getEnumConstants()[0]);
    }

    public static <T extends Enum<T>> T valueOf(Class<T> clazz, String value, T def)
    {
        if(value == null) return def;
        try
        {
            // Unknown names and any other failure give def instead of throwing.
            return Enum.valueOf(clazz, value);
        }
        catch(Throwable e)
        {
            return def;
        }
    }
}
