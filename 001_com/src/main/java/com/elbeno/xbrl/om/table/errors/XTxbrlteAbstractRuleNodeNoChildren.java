/*
 * Reports the abstractRuleNodeNoChildren table error, building its QName from the namespace for
 * the given specification version.
 */
package com.elbeno.xbrl.om.table.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralNode;

import javax.xml.namespace.QName;

/**
 * An abstract rule node MUST have child rule nodes.
 * 
 *
 * XBRLTE Ref ID: abstractRuleNodeNoChildren
 *
 */
public class XTxbrlteAbstractRuleNodeNoChildren extends XTValidationException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * @param specificationVersion
	 * @param source
	 */
	public XTxbrlteAbstractRuleNodeNoChildren(int specificationVersion,XBRLStructuralNode source) {
		// With a null source the message template is used unformatted. Otherwise it is formatted
		// with the identifier of the definition node behind the structural node's base.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"abstractRuleNodeNoChildren",XTValidationException.XBRLTEPFX),
				source==null?
						Messages.getString("XTxbrlteAbstractRuleNodeNoChildren"):
							String.format(Messages.getString("XTxbrlteAbstractRuleNodeNoChildren"),XBRLResource.getResourceIdentifier(source.getBase().getDefinitionNode())));
	}
}
