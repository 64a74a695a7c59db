package org.jallerex.utils.metadata;

import java.lang.annotation.Documented;

/**
 * Annotation for legacy things, things that are supposed to be replaced
 * in the future, such as classes, etc.
 * 
 */
@Documented
public @interface Legacy
{
}
