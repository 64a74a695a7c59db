/*
 * Unchecked exception whose message is a fixed text, optionally preceded by caller-supplied text.
 */
package org.jallerex.utils.lang;

public class NotImplementedException extends UnsupportedOperationException {
  private static final String MESSAGE = "Sorry, not yet implemented :-(";
  
  public NotImplementedException() {
    super(MESSAGE);
  }
  
  public NotImplementedException(String message) {
    super(message + ": " + MESSAGE);
  }

}
