/*
 * An ordered list of Plot objects, as PlotLoader.load returns.
 */
package org.jallerex.plot;

import java.util.ArrayList;

public class Plots extends ArrayList<Plot> {
}
