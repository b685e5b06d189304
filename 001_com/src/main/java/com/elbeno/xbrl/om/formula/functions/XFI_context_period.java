/*
 * Returns the period of the XBRL context that the inherited getContext resolves from the first
 * argument.
 */
package com.elbeno.xbrl.om.formula.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class XFI_context_period extends XFI_context_function
{
	private static final long serialVersionUID = 2593099622117638598L;
	
	@Override
	public Item evaluateItem(XPathContext context) throws XPathException
	{
        return getContext(context).getPeriod();
	}
}
