/*
 * Returns the atomic value of the toConcept attribute of the relationship node given as the first
 * argument. The lookup uses a QName with no namespace, so it matches only an unqualified
 * attribute.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class XFI_relationship_to_concept extends XFFunction {

	private static final long serialVersionUID = 6847543055297788410L;
	
	public XFI_relationship_to_concept() {
		super();
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		return ((XMLFragment) argument[0].evaluateItem(context)).getAttributeAtomicValue(new QName("toConcept"));
	}

}
