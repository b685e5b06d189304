package com.elbeno.xbrl.om.table.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.table.definition.XBRLRuleNode;

import javax.xml.namespace.QName;

/**
 * An aspect rule of a rule node is incomplete.
 * 
 *
 * XBRLTE Ref ID: incompleteAspectRule
 *
 */
public class XTxbrlteIncompleteAspectRule extends XTValidationException {

	private static final long serialVersionUID = -7781615621011294490L;

	/**
	 * @param specificationVersion
	 * @param definitionNode
	 */
	public XTxbrlteIncompleteAspectRule(int specificationVersion,XBRLRuleNode definitionNode) {
		// The definition node's resource identifier is the only format argument. A version other
		// than 1 or 2 throws first.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"incompleteAspectRule",XTValidationException.XBRLTEPFX),
				String.format(Messages.getString("XTxbrlteIncompleteAspectRule"),XBRLResource.getResourceIdentifier(definitionNode)));
	}
}
