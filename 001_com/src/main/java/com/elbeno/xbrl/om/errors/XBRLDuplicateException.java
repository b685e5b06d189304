/*
 * Unchecked exception that only passes an optional message and cause on to RuntimeException, so
 * callers need not declare it.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLDuplicateException extends RuntimeException {

	private static final long serialVersionUID = -8142197192603705525L;


	public XBRLDuplicateException() {
	}

	public XBRLDuplicateException(String message) {
		super(message);
	}

	public XBRLDuplicateException(Throwable cause) {
		super(cause);
	}

	public XBRLDuplicateException(String message, Throwable cause) {
		super(message, cause);
	}

	
}
