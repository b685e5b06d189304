package com.elbeno.xbrl.om.errors;

import java.net.URI;

/**
 * Raised when a roleRef points to a file that is not a schema.
 */
public class XBRLValidationExceptionRoleRefPointsToNonSchemaFile extends XBRLValidationException {

	private static final long serialVersionUID = 8358992687913411821L;

	/**
	 * The arguments fill the template in this order: the referring file, the raw href and the file
	 * it resolved to.
	 */
	public XBRLValidationExceptionRoleRefPointsToNonSchemaFile(URI sourceFileName, String xlinkhref, URI fragmentFile) {
		super(522,
				String.format(	Messages.getString("XBRLValidationExceptionRoleRefPointsToNonSchemaFile"), 			//$NON-NLS-1$
								sourceFileName,
								xlinkhref,
								fragmentFile));
	}

}
