/*
 * Unchecked wrapper that keeps the typed cause it was built with (validation, serialization or
 * inconsistency), so getCode can report that cause's own code.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLRuntimeException extends RuntimeException {
  /**
   * Each constructor sets only one of these three fields, so at most one is non-null.
   */
  private XBRLValidationException xcause = null;
  private XBRLSerializationException scause = null;
  private XBRLInconsistency icause = null;
  private static final long serialVersionUID = 7445876378746631855L;
  public XBRLRuntimeException(String message, XBRLValidationException cause) {
    super(message, cause);
    this.xcause = cause;
  }
  public XBRLRuntimeException(String message, XBRLSerializationException cause) {
    super(message, cause);
    this.scause = cause;
  }
  /**
   * The inconsistency is not passed to the superclass as a cause, so getCause returns null here.
   */
  public XBRLRuntimeException(String message, XBRLInconsistency cause) {
    super(message);
    this.icause = cause;
  }
  public XBRLValidationException getValidationException() {
    return this.xcause;
  }
  public XBRLSerializationException getSerializationException() {
    return this.scause;
  }
  public XBRLInconsistency getInconsistency() {
    return this.icause;
  }
  /**
   * Checks the validation cause first, then serialization, then inconsistency; with none set, as
   * when a null cause was passed, it returns 514.
   */
  public int getCode() {
    if (xcause != null) {
      return xcause.getCode();
    } else {
      if (scause != null) {
        return scause.getCode();
      } else {
        if (icause != null) {
          return icause.getCode();
        } else {
         return 514;
        }
      }
    }
  }
}
