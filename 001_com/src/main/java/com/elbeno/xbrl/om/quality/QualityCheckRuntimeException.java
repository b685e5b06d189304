package com.elbeno.xbrl.om.quality;

/**
 * 
 * Base exception indicating something went wrong on a quality check.
 * 
 * Implementers are forced to provide a full javadoc detailing what situations would lead to this exception
 *
 */
public class QualityCheckRuntimeException extends RuntimeException {

  /**
   * Fixed serialization id. Keep it unchanged so serialized instances stay compatible.
   */
  private static final long serialVersionUID = 6774599651699450069L;

  /**
   * @param message
   */
  public QualityCheckRuntimeException( String message ) {
    super( message );
  }

  /**
   * @param cause
   */
  public QualityCheckRuntimeException( Throwable cause ) {
    // Unchecked. When only a cause is given, the message becomes the cause's toString(), or null
    // for a null cause.
    super( cause );
  }

  /**
   * @param message
   * @param cause
   */
  public QualityCheckRuntimeException( String message, Throwable cause ) {
    super( message, cause );
  }

  /**
   * @param message
   * @param cause
   * @param enableSuppression
   * @param writableStackTrace
   */
  public QualityCheckRuntimeException( String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace ) {
    // Forwards both flags to RuntimeException, which can skip suppression and stack trace capture.
    super( message, cause, enableSuppression, writableStackTrace );
  }

}
