package com.elbeno.xbrl.om.table.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.table.definition.XBRLRuleNode;

import javax.xml.namespace.QName;

/**
 * A merged rule node has a tagged rule set.
 * 
 *
 * XBRLTE Ref ID: mergedRuleNodeWithTaggedRuleSet
 *
 */
public class XTxbrlteMergedRuleNodeWithTaggedRuleSet extends XTValidationException {

	private static final long serialVersionUID = 3789939862251279502L;
	
	/**
	 * @param specificationVersion
	 * @param definitionNode
	 */
	public XTxbrlteMergedRuleNodeWithTaggedRuleSet(int specificationVersion,XBRLRuleNode definitionNode) {
		// The definition node's resource identifier is the only format argument. A template
		// needing more arguments makes String.format throw.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"mergedRuleNodeWithTaggedRuleSet",XTValidationException.XBRLTEPFX),
				String.format(Messages.getString("XTxbrlteMergedRuleNodeWithTaggedRuleSet"),XBRLResource.getResourceIdentifier(definitionNode)));
	}
}
