package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * Invalid target of a definition node subtree relationship.
 * 
 *
 * XBRLTE Ref ID: definitionNodeSubtreeTargetError
 *
 */
public class XTxbrlteDefinitionNodeSubtreeTargetError extends XTValidationException {

	private static final long serialVersionUID = -9132797990937640384L;
	
	/**
	 * @param specificationVersion
	 * @param arcName
	 */
	public XTxbrlteDefinitionNodeSubtreeTargetError(int specificationVersion,String arcName) {
		// The arc name is the only format argument. An unknown version throws before the message
		// is built.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"definitionNodeSubtreeTargetError",XTValidationException.XBRLTEPFX),
				String.format(Messages.getString("XTxbrlteDefinitionNodeSubtreeTargetError"),arcName));
	}
}
