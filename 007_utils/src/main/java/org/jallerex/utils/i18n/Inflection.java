/*
 * Declares five constants with no fields, methods or behaviour of their own.
 */
package org.jallerex.utils.i18n;

public enum Inflection {

    acc, gen, dat, loc, ins;

}
