/*
 * Unchecked exception for internal errors, so it needs no throws declarations; its four
 * constructors pass message and cause straight to RuntimeException.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLInternalErrorException extends RuntimeException {
  private static final long serialVersionUID = -5351961682191449528L;
  public XBRLInternalErrorException() {
    
  }
  public XBRLInternalErrorException(String message) {
    super(message);
  }
  public XBRLInternalErrorException(Throwable throwable) {
    super(throwable);
  }
  public XBRLInternalErrorException(String message, Throwable throwable) {
    super(message, throwable);
  }

}
