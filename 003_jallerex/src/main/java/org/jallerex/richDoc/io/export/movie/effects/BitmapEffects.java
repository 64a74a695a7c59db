/*
 * Empty class with no members, state or behavior.
 */
package org.jallerex.richDoc.io.export.movie.effects;

public class BitmapEffects {

}
