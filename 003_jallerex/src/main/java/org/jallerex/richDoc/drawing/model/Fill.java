/*
 * Marker type for fills; it declares no members.
 */
package org.jallerex.richDoc.drawing.model;

public interface Fill {
}
