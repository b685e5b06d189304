/*
 * Checked exception for schema problems, with the four standard Exception constructors passing
 * reason and cause through unchanged.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLSchemaException extends Exception {
  
  private static final long serialVersionUID = -7328936474761554224L;
  public XBRLSchemaException() {
    
  }
  public XBRLSchemaException(String reason) {
    super(reason);
  }
  public XBRLSchemaException(String reason, Throwable ex) {
    super(reason, ex);
  }
  public XBRLSchemaException(Throwable ex) {
    super(ex);
  }
}
