/*
 * Returns the identifier node of the entity in the context that getContext resolves from the first
 * argument.
 */
package com.elbeno.xbrl.om.formula.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class XFI_context_identifier extends XFI_context_function
{
	private static final long serialVersionUID = 8258512698633190954L;
	
	@Override
	public Item evaluateItem(XPathContext context) throws XPathException
	{
        return getContext(context).getEntity().getIdentifierNode();
	}
}
