package org.jallerex.utils.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Annotation implies that used class/method/field/constructor belongs
 * to the test code and should not be present on "production" or
 * "maintenance" environment.
 * 
 */
@Target({ ElementType.METHOD, ElementType.TYPE, ElementType.FIELD })
public @interface Test
{
}
