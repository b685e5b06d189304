/*
 * Reports the nonAbstractMergedRuleNode error for a rule node, formatting the message with that
 * node's resource identifier. The error namespace comes from the specification version, and an
 * unsupported version throws IllegalArgumentException before the exception is built.
 */
package com.elbeno.xbrl.om.table.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.table.definition.XBRLRuleNode;

import javax.xml.namespace.QName;

/**
 * Error indication that merged node is not abstract.
 * 
 *
 * XBRLTE Ref ID: nonAbstractMergedRuleNode
 *
 */
public class XTxbrlteNonAbstractMergedRuleNode extends XTValidationException {

	private static final long serialVersionUID = -4629779874338713232L;
	
	/**
	 * @param specificationVersion
	 * @param definitionNode
	 */
	public XTxbrlteNonAbstractMergedRuleNode(int specificationVersion,XBRLRuleNode definitionNode) {
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"nonAbstractMergedRuleNode",XTValidationException.XBRLTEPFX),
				String.format(Messages.getString("XTxbrlteNonAbstractMergedRuleNode"),XBRLResource.getResourceIdentifier(definitionNode)));
	}
}
