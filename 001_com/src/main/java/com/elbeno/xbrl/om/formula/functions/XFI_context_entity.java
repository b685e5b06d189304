/*
 * Returns the entity of the XBRL context that the inherited getContext resolves from the first
 * argument.
 */
package com.elbeno.xbrl.om.formula.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class XFI_context_entity extends XFI_context_function
{
	private static final long serialVersionUID = 5390976178457359216L;
	
	@Override
	public Item evaluateItem(XPathContext context) throws XPathException
	{
        return getContext(context).getEntity();
	}
}
