/*
 * Returns the atomic value of an attribute on the relationship node given as the first argument.
 * The attribute is named by the QName in the second argument, which XMLTools.javaxQName converts
 * to a javax.xml.namespace QName for the lookup.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.util.XMLTools;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;

public class XFI_relationship_attribute extends XFFunction {

	private static final long serialVersionUID = -5395957830999854975L;

	public XFI_relationship_attribute() {
		super();
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		XMLFragment relationship = (XMLFragment) argument[0].evaluateItem(context); 
		QNameValue qnv = (QNameValue) argument[1].evaluateItem(context); 
		return relationship.getAttributeAtomicValue(XMLTools.javaxQName(qnv));
	}	

}
