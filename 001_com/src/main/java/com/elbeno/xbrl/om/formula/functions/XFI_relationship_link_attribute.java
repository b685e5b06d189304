/*
 * Reads an attribute from the link child element, in the RSRelationshipType namespace, of the
 * given relationship node. The attribute is named by the QName in the second argument.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.util.XMLTools;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;

public class XFI_relationship_link_attribute extends XFFunction {

	private static final long serialVersionUID = -5395957830999854975L;

	public XFI_relationship_link_attribute() {
		super();
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		XMLFragment relationship = (XMLFragment) argument[0].evaluateItem(context); 


		XMLFragment relationshipLink = relationship.getElement("link", "http://www.reportingstandard.com/2014/RSRelationshipType");
		// The second argument is evaluated only when the link element exists.
		if (relationshipLink != null){

			QNameValue qnv = (QNameValue) argument[1].evaluateItem(context); 
			return relationshipLink.getAttributeAtomicValue(XMLTools.javaxQName(qnv));
		} else {
			// In Saxon, a null result from evaluateItem is the empty sequence, so a relationship
			// without a link element yields no value.
			return null;
		}
	}	

}
