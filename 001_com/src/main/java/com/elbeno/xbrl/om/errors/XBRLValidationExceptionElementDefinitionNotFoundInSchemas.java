/*
 * Reports a QName for which no element definition exists in the loaded schemas, raised with code
 * 569.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

public class XBRLValidationExceptionElementDefinitionNotFoundInSchemas extends XBRLValidationException {

	public XBRLValidationExceptionElementDefinitionNotFoundInSchemas (QName qname)
	{
		// The missing element is named by rendering its QName through qnameToString3.
		super (569, String.format (Messages.getString("XBRLValidationExceptionElementDefinitionNotFoundInSchemas"), //$NON-NLS-1$
						XMLTools.qnameToString3 (qname)));
	}

	private static final long serialVersionUID = -3284812592603733412L;

}
