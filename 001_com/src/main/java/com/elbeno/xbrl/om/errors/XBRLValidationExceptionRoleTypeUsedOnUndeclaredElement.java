package com.elbeno.xbrl.om.errors;

/**
 * Raised when a role type is used on an element that its usedOn declarations do not list.
 */
public class XBRLValidationExceptionRoleTypeUsedOnUndeclaredElement extends XBRLValidationException {

	private static final long serialVersionUID = -2664538690214190010L;

	public XBRLValidationExceptionRoleTypeUsedOnUndeclaredElement(String labelRole, String labelRoleURI, String resourceNodeName) {
		// The message gives the role, its URI and the node name of the element it was used on.
		super(508,
				String.format(Messages.getString("XBRLValidationExceptionRoleTypeUsedOnUndeclaredElement"), labelRole, labelRoleURI, resourceNodeName));
	}

}
