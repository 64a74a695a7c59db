package org.jallerex.utils.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Temporary method to be used during debug, that (normally) shouldn't
 * be seen in production code
 *
 */
@Target(ElementType.METHOD)
public @interface TemporaryMethod
{
}
