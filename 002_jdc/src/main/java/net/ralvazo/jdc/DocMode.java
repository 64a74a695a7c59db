/*
 * Lists the two document modes, wysiwyg and latex, as enum constants.
 */
package net.ralvazo.jdc;

public enum DocMode
{
    wysiwyg, latex
}
