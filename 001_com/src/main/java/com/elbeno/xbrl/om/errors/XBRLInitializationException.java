/*
 * Checked exception for initialization failures, offering the standard Exception constructors:
 * none, a reason, a reason with a cause, or a cause alone.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLInitializationException extends Exception {
  
  private static final long serialVersionUID = -7298954191048063944L;
  public XBRLInitializationException() {
    
  }
  public XBRLInitializationException(String reason) {
    super(reason);
  }
  public XBRLInitializationException(String reason, Throwable ex) {
    super(reason, ex);
  }
  public XBRLInitializationException(Throwable ex) {
    super(ex);
  }
}
