package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

/**
 * Raised when the preferred label role of a relationship is not defined.
 */
public class XBRLValidationExceptionPreferredLabelRoleNotDefined extends XBRLValidationException {

	private static final long serialVersionUID = -4799287934703565797L;

	/**
	 * Code 552 means the label role itself is undefined, whereas 553 means a label with that role
	 * is missing.
	 */
	public XBRLValidationExceptionPreferredLabelRoleNotDefined(XBRLRelationship r, String labelRole) {
		super(552,
				String.format(Messages.getString("XBRLValidationExceptionPreferredLabelRoleNotDefined"),
						r.getFriendlyName(),
						labelRole
						)
				);
	}

}
