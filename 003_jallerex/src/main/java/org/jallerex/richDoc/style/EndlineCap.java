/*
 * Line end cap styles; each constant loads an icon resource named after itself, e.g. round.png.
 */
package org.jallerex.richDoc.style;

import javax.swing.Icon;

import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.ResourceManager;

/**Line end cap styles. */
public enum EndlineCap implements IconProvider {
 butt,
 round,
 square;
  
 public Icon getIcon() {
  return ResourceManager.getIcon(toString() + ".png", getClass());
 }
}
