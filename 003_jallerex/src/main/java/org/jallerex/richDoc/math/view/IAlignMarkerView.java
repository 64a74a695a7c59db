/*
 * Marker type for math box views; it declares no members beyond IMathBoxView.
 */
package org.jallerex.richDoc.math.view;

public interface IAlignMarkerView extends IMathBoxView
{

}
