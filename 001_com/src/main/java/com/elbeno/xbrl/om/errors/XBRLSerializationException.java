/*
 * IOException subtype for serialization failures, so it fits methods that declare IOException;
 * getCode always returns 700, which XBRLRuntimeException forwards when wrapping it.
 */
package com.elbeno.xbrl.om.errors;

import java.io.IOException;

public class XBRLSerializationException extends IOException {

  private static final long serialVersionUID = 6984684329412345343L;
  public static final int SERIALIZATION_EXCEPTION = 700;
  
  public XBRLSerializationException(String message, Exception exc) {
    super(message, exc);
  }
  public XBRLSerializationException(String message) {
    super(message);
  }
  public int getCode() {
    return SERIALIZATION_EXCEPTION;
  }
}
