/*
 * Returns the atomic value of the unqualified name attribute of the relationship node given as the
 * first argument.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class XFI_relationship_name extends XFFunction {

	private static final long serialVersionUID = 8028856118829023903L;

	public XFI_relationship_name() {
		super();
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		return ((XMLFragment) argument[0].evaluateItem(context)).getAttributeAtomicValue(new QName("name"));
	}

}
