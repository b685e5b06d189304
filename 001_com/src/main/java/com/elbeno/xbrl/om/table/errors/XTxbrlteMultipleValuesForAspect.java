package com.elbeno.xbrl.om.table.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.table.definition.CommonAspectRule;
import com.elbeno.xbrl.om.table.definition.XBRLRuleNode;

import javax.xml.namespace.QName;

/**
 * A rule node defines more than one value for the same aspect.
 * 
 *
 * XBRLTE Ref ID: multipleValuesForAspect
 *
 */
public class XTxbrlteMultipleValuesForAspect extends XTValidationException {

	private static final long serialVersionUID = 9095711113830414344L;
	
	/**
	 * @param specificationVersion
	 * @param node
	 * @param aspect
	 */
	public XTxbrlteMultipleValuesForAspect(int specificationVersion,XBRLRuleNode node,int aspect) {
		// The node identifier comes first. The int aspect is then turned into text by
		// CommonAspectRule.getAspectsText before formatting.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"multipleValuesForAspect",XTValidationException.XBRLTEPFX),
				String.format(Messages.getString("XTxbrlteMultipleValuesForAspect"),XBRLResource.getResourceIdentifier(node),CommonAspectRule.getAspectsText(aspect)));
	}
}
