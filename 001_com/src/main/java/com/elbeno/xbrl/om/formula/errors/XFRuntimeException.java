/*
 * Unchecked exception that wraps a cause, with an optional message, so failures propagate without
 * throws clauses.
 */
package com.elbeno.xbrl.om.formula.errors;

public class XFRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 8769873265L;

	public XFRuntimeException(Throwable cause) {
		super(cause);
	}

	public XFRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
