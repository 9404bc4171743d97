/*
 * Checked exception thrown by Holder.require, with or without a message.
 */
package app.init;

public final class UninitializedException extends Exception {
  public UninitializedException() {
  }
  
  public UninitializedException (String message) {
    super(message);
  }
}
