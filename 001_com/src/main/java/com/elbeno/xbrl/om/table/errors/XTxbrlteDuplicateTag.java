package com.elbeno.xbrl.om.table.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.table.definition.XBRLRuleNode;

import javax.xml.namespace.QName;

/**
 * All tagged items in a table linkbase must have unique tags.
 * 
 *
 * XBRLTE Ref ID: duplicateTag
 *
 */
public class XTxbrlteDuplicateTag extends XTValidationException {

	private static final long serialVersionUID = 4173344742341901237L;
	
	/**
	 * @param specificationVersion
	 * @param tag
	 * @param definitionNode
	 */
	public XTxbrlteDuplicateTag(int specificationVersion,String tag,XBRLRuleNode definitionNode) {
		// Arguments go in a fixed order, the tag first and then the node identifier, so the
		// template's placeholders must follow that order.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"duplicateTag",XTValidationException.XBRLTEPFX),
				String.format(Messages.getString("XTxbrlteDuplicateTag"),tag,XBRLResource.getResourceIdentifier(definitionNode)));
	}
}
