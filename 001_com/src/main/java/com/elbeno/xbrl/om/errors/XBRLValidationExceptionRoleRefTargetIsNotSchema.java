/*
 * Reports a role that resolves to a file that is not a schema, under code 565. There is one
 * constructor for a resource and one for a locator.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLLocator;
import com.elbeno.xbrl.om.exLinks.XBRLResource;

/**
 * Raised when the role of a resource or locator resolves to a file that is not a schema.
 */
public class XBRLValidationExceptionRoleRefTargetIsNotSchema extends XBRLValidationException {

	private static final long serialVersionUID = 1934882949040016948L;

	/**
	 * Both constructors format the same message with the owner's friendly name, the role and the
	 * file. So the text does not show whether a resource or a locator was involved.
	 */
	public XBRLValidationExceptionRoleRefTargetIsNotSchema(XBRLResource r, String ressourceRole, String fragmentFile) {
		super(565,
				String.format(	Messages.getString("XBRLValidationExceptionRoleRefTargetIsNotSchema"), 		
								r.getFriendlyName(),
								ressourceRole,
								fragmentFile
						));
	}

	public XBRLValidationExceptionRoleRefTargetIsNotSchema(XBRLLocator r, String ressourceRole, String fragmentFile) {
		super(565,
				String.format(	Messages.getString("XBRLValidationExceptionRoleRefTargetIsNotSchema"), 		
								r.getFriendlyName(),
								ressourceRole,
								fragmentFile
						));
	}

}
