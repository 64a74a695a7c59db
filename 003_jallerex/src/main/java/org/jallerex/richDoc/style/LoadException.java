/*
 * Unchecked wrapper that StyleFile uses to report any failure while loading styles.
 */
package org.jallerex.richDoc.style;

public class LoadException extends RuntimeException {
 public LoadException(Throwable inner) {
  super(inner);
 }
}
