package org.jallerex.utils.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Annotation type for debug purpose. When a static field is annotated with
 * <code>@Debug</code>, this implies that the field is used for debugging, but
 * the presence of the field is acceptable on production. When method, constructor,
 * type or field, other than static is annotated with <code>@Debug</code>, this
 * implies that you must be extremely thorough with handling of that particular
 * piece of code (including possible forgetting to remove this annotation), since
 * situation will not normally occur on production.
 * 
 */
@Target({ ElementType.METHOD, ElementType.TYPE, ElementType.FIELD })
public @interface Debug
{
}
