/*
 * Reports code 565 when an imported document is not a schema. The import's friendly name goes into
 * the localized message.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLImport;

public class XBRLValidationExceptionImportIsNotSchema extends XBRLValidationException {
	private static final long serialVersionUID = 6509133789521831321L;

	public XBRLValidationExceptionImportIsNotSchema(XBRLImport xbrlImport) {
		super(565, String.format( //
				Messages.getString("XBRLValidationExceptionImportIsNotSchema"), //$NON-NLS-1$
				xbrlImport.getFriendlyName()));
	}
}
