/*
 * Unchecked exception for mapping failures; each constructor passes its arguments straight to the
 * matching RuntimeException constructor.
 */
package com.elbeno.xbrl.mapper;

public class MapRuntimeException extends RuntimeException {
	private static final long serialVersionUID = -4482637308895756542L;

	public MapRuntimeException() {
    }
    public MapRuntimeException(String message) {
        super(message);
    }
    public MapRuntimeException(Throwable cause) {
        super(cause);
    }
    public MapRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * Passing false for either flag turns off suppressed-exception recording or stack trace
     * capture.
     */
    public MapRuntimeException(String message, Throwable cause, 
                                  boolean enableSuppression, 
                                  boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
    
}
