/*
 * Runtime exception with a fixed message for an interrupted process; the null cast only selects a
 * constructor, so getCode returns the fallback 514.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLInterruptedException extends XBRLRuntimeException {

  private static final long serialVersionUID = 3006687021000622223L;
  public XBRLInterruptedException() {
    super("Process interrupted", (XBRLValidationException) null);
  }
}
