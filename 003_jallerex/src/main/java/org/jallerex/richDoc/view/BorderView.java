/*
 * Declares a public view class with no members.
 */
package org.jallerex.richDoc.view;

public class BorderView {
}
