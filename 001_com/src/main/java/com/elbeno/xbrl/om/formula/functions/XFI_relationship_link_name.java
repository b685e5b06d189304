/*
 * Returns the name attribute of the link child element, in the RSRelationshipType namespace, of
 * the given relationship node. The name is returned as an xs:QName.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;

public class XFI_relationship_link_name extends XFFunction {

	private static final long serialVersionUID = -2287527033361379194L;

	public XFI_relationship_link_name() {
		super();
	}

	@Override
	public QNameValue evaluateItem(XPathContext context) throws XPathException {
		XMLFragment relationship = (XMLFragment) argument[0].evaluateItem(context); 


		XMLFragment relationshipLink = relationship.getElement("link", "http://www.reportingstandard.com/2014/RSRelationshipType");
		if (relationshipLink != null){
			// The attribute is looked up by an unqualified name and cast to QNameValue to match
			// the declared return type.
			return (QNameValue) relationshipLink.getAttributeAtomicValue(new QName("name"));
		} else {
			// A relationship without a link element yields the empty sequence.
			return null;
		}
	}

}
