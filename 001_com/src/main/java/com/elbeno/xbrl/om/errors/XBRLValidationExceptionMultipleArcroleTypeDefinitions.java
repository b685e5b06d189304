/*
 * Reports a second definition for an arcrole URI that is already defined, under code 513. The
 * message names the URI and the xpointer locations of both definitions.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;

public class XBRLValidationExceptionMultipleArcroleTypeDefinitions extends XBRLValidationException {

	private static final long serialVersionUID = 8913293663448997091L;

	public XBRLValidationExceptionMultipleArcroleTypeDefinitions(
			XBRLArcroleType newArcroleType, XBRLArcroleType existingArcroleType) {
		super(513,
				String.format(Messages.getString("XBRLValidationExceptionMultipleArcroleTypeDefinitions"),newArcroleType.getRoleAndArcroleURI(),newArcroleType.getXPointerXPath2Scheme(),existingArcroleType.getXPointerXPath2Scheme()));
	}

}
