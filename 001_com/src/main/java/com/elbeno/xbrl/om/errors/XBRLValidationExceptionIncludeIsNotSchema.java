/*
 * Reports code 565 when an included document is not a schema. It is the include counterpart of the
 * import error and uses the same code.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLInclude;

public class XBRLValidationExceptionIncludeIsNotSchema extends XBRLValidationException {
	private static final long serialVersionUID = -8483380685592219312L;

	public XBRLValidationExceptionIncludeIsNotSchema(XBRLInclude xbrlInclude) {
		super(565, String.format( //
				Messages.getString("XBRLValidationExceptionIncludeIsNotSchema"), //$NON-NLS-1$
				xbrlInclude.getFriendlyName()));
	}
}
