package com.elbeno.xbrl.om.table.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.table.definition.XBRLRuleNode;

import javax.xml.namespace.QName;

/**
 * The constraint sets of a rule node do not match in their aspects.
 * 
 *
 * XBRLTE Ref ID: constraintSetAspectMismatch
 *
 */
public class XTxbrlteConstraintSetAspectMismatch extends XTValidationException {

	private static final long serialVersionUID = 8760050375933151674L;
	
	/**
	 * @param specificationVersion
	 * @param definitionNode
	 */
	public XTxbrlteConstraintSetAspectMismatch(int specificationVersion,XBRLRuleNode definitionNode) {
		// The definition node's resource identifier is the only format argument. A template
		// needing more arguments makes String.format throw.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"constraintSetAspectMismatch",XTValidationException.XBRLTEPFX),
				String.format(Messages.getString("XTxbrlteConstraintSetAspectMismatch"),XBRLResource.getResourceIdentifier(definitionNode)));
	}
}
