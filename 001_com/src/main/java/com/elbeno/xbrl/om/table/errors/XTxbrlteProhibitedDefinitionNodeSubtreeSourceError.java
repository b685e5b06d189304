package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * Invalid source of a prohibited definition node subtree relationship.
 * 
 *
 * XBRLTE Ref ID: prohibitedDefinitionNodeSubtreeSourceError
 *
 */
public class XTxbrlteProhibitedDefinitionNodeSubtreeSourceError extends XTValidationException {

	private static final long serialVersionUID = 7401928988173968036L;

	/**
	 * @param specificationVersion
	 * @param description
	 */
	public XTxbrlteProhibitedDefinitionNodeSubtreeSourceError(int specificationVersion,String description) {
		// Version 1 or 2 picks the error namespace. Any other value throws
		// IllegalArgumentException before the message template is read.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"prohibitedDefinitionNodeSubtreeSourceError",XTValidationException.XBRLTEPFX),
				Messages.getString("XTxbrlteProhibitedDefinitionNodeSubtreeSourceError"));
	}
}
