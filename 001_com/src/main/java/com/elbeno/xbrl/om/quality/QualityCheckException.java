package com.elbeno.xbrl.om.quality;

/**
 * 
 * Base exception for checked exceptions on the quality check modules.
 * 
 */
public class QualityCheckException extends Exception {

  /**
   * Fixed serialization id. Keep it unchanged so serialized instances stay compatible.
   */
  private static final long serialVersionUID = -3203497729548583858L;

  /**
   * @param message
   */
  public QualityCheckException( String message ) {
    super( message );
  }

  /**
   * @param cause
   */
  public QualityCheckException( Throwable cause ) {
    super( cause );
  }

  /**
   * @param message
   * @param cause
   */
  public QualityCheckException( String message, Throwable cause ) {
    super( message, cause );
  }

  /**
   * @param message
   * @param cause
   * @param enableSuppression
   * @param writableStackTrace
   */
  public QualityCheckException( String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace ) {
    // Forwards both flags to Exception, which can then skip recording suppressed exceptions and
    // capturing the stack trace.
    super( message, cause, enableSuppression, writableStackTrace );
  }

}
