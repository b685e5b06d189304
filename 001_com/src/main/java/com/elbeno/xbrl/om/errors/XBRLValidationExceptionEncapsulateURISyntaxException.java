/*
 * Wraps a URISyntaxException as a code 511 validation error. The localized message gets the
 * offending URI and a severity string, and the original exception is kept as the cause.
 */
package com.elbeno.xbrl.om.errors;

import java.net.URISyntaxException;

public class XBRLValidationExceptionEncapsulateURISyntaxException extends XBRLValidationException {
	private static final long serialVersionUID = 3100544674949576458L;

	public XBRLValidationExceptionEncapsulateURISyntaxException(URISyntaxException ex, String uri, String severity) {
		super(511, //
				String.format(Messages.getString("XBRLValidationExceptionEncapsulateURISyntaxException"), uri, severity), //$NON-NLS-1$
				ex);
	}
}
