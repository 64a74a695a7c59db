package org.jallerex.utils.metadata;

import java.lang.annotation.Documented;

/**
 * Annotation of things that are temporary - can be class, method, or even
 * a single field.
 * 
 */
@Documented
public @interface Temporary
{
}
