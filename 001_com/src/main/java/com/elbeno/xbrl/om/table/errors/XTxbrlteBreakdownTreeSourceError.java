package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * Invalid source of a breakdown tree relationship.
 * 
 *
 * XBRLTE Ref ID: breakdownTreeSourceError
 *
 */
public class XTxbrlteBreakdownTreeSourceError extends XTValidationException {

	private static final long serialVersionUID = -5367291316389072036L;
	
	/**
	 * @param specificationVersion
	 * @param description
	 */
	public XTxbrlteBreakdownTreeSourceError(int specificationVersion,String description) {
		// Version 1 or 2 picks the error namespace. Other values throw IllegalArgumentException
		// while the QName is built.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"breakdownTreeSourceError",XTValidationException.XBRLTEPFX),
				Messages.getString("XTxbrlteBreakdownTreeSourceError")
		);
	}
}
