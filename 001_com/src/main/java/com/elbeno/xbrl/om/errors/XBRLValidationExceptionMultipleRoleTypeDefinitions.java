/*
 * Reports a role URI that is defined twice, under code 512.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

/**
 * Raised when a role URI is defined by more than one roleType.
 */
public class XBRLValidationExceptionMultipleRoleTypeDefinitions extends XBRLValidationException {

	private static final long serialVersionUID = -4311833179004491758L;

	public XBRLValidationExceptionMultipleRoleTypeDefinitions(XBRLRoleType newRoleType, XBRLRoleType existingRoleType) {
		// The URI comes from the new role type. The message lists the new definition's xpointer
		// location before the existing one's.
		super(512, 
				String.format(Messages.getString("XBRLValidationExceptionMultipleRoleTypeDefinitions"),
						newRoleType.getRoleAndArcroleURI(), 
						newRoleType.getXPointerXPath2Scheme(),
						existingRoleType.getXPointerXPath2Scheme())
				);
	}

}
