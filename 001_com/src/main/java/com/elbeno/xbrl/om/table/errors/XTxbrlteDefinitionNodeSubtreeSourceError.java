package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * Invalid source of a definition node subtree relationship.
 * 
 *
 * XBRLTE Ref ID: definitionNodeSubtreeSourceError
 *
 */
public class XTxbrlteDefinitionNodeSubtreeSourceError extends XTValidationException {

	private static final long serialVersionUID = -5892211596666098521L;
	
	/**
	 * @param specificationVersion
	 * @param description
	 */
	public XTxbrlteDefinitionNodeSubtreeSourceError(int specificationVersion,String description) {
		// Version 1 or 2 picks the error namespace; any other value throws before the message
		// template is read.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"definitionNodeSubtreeSourceError",XTValidationException.XBRLTEPFX),
				Messages.getString("XTxbrlteDefinitionNodeSubtreeSourceError")
		);
	}
}
