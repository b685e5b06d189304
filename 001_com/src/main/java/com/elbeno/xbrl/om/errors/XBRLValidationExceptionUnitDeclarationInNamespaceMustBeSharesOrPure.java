package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

public class XBRLValidationExceptionUnitDeclarationInNamespaceMustBeSharesOrPure extends XBRLValidationException{

	private static final long serialVersionUID = -2524513421431414911L;

	/**
	 * Unit measures in the xbrli namespace can only be pure or shares.
	 * 
	 * @param name
	 * @param namespace
	 */
	public XBRLValidationExceptionUnitDeclarationInNamespaceMustBeSharesOrPure(
			String name, QName namespace) {
		// The xbrli instance namespace is the third format argument, after the measure's name and
		// its QName as rendered by qnameToString3.
		super(
				573,
				String.format(
						Messages.getString("XBRLValidationExceptionUnitDeclarationInNamespaceMustBeSharesOrPure"),
						name,
						XMLTools.qnameToString3(namespace),
						"http://www.xbrl.org/2003/instance"
					)
			);
	}

}
