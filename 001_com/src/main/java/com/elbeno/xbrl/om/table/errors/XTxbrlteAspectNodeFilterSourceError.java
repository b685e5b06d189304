package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * Invalid source of an aspect node filter relationship.
 * 
 *
 * XBRLTE Ref ID: aspectNodeFilterSourceError
 *
 */
public class XTxbrlteAspectNodeFilterSourceError extends XTValidationException {

	private static final long serialVersionUID = 2623137806697165321L;
	
	/**
	 * @param specificationVersion
	 * @param description
	 */
	public XTxbrlteAspectNodeFilterSourceError(int specificationVersion,String description) {
		// Version 1 or 2 picks the error namespace; any other value throws before the message is
		// looked up.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"aspectNodeFilterSourceError",XTValidationException.XBRLTEPFX),
				Messages.getString("XTxbrlteAspectNodeFilterSourceError")
		);
	}
}
