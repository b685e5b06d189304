/*
 * Checked exception that RSTableAction throws when an area reference or XPath evaluation fails,
 * optionally wrapping the cause.
 */
package com.elbeno.xbrl.om.rstable;

public class RSTableActionException extends Exception {
	
	private static final long serialVersionUID = -5878913779248394391L;

	public RSTableActionException(String errorText) {
		super(errorText);
	}

	public RSTableActionException(String errorText, Throwable cause) {
		super(errorText, cause);
	}

}
