/*
 * Reports a role or arcrole type that lists the same usedOn element twice, raised with code 589.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLRoleAndArcroleTypes;
import com.elbeno.xbrl.om.taxonomy.XBRLUsedOn;
import com.elbeno.xbrl.util.XMLTools;

public class XBRLValidationExceptionDuplicateUseOn extends XBRLValidationException {

	public XBRLValidationExceptionDuplicateUseOn 			(XBRLRoleAndArcroleTypes type, XBRLUsedOn on)
	{
		// The duplicated element's QName is rendered with XMLTools.qnameToString3, after the
		// type's friendly name.
		super (589, 
				String.format (Messages.getString("XBRLValidationExceptionDuplicateUseOn"), //$NON-NLS-1$
									type.getFriendlyName (), XMLTools.qnameToString3 (on.getQName ())));
	}

	private static final long serialVersionUID = 8451655513074506485L;

}
