package com.elbeno.xbrl.om.formula.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * XPath extension function: FunctionDeclaration#XFI_context_scenario:
 * Returns the scenario container of the context obtained from the
 * first argument of the function. Represented by an element node.
 * or the empty sequence if the context has no scenario container.
 *
 */
public class XFI_context_scenario extends XFI_context_function {

	private static final long serialVersionUID = 6460064139350286970L;

	/*
	* (non-Javadoc)
	* 
	* @see com.elbeno.xbrl.om.formula.functions.XFFunction#evaluateItem(net.sf.
	* saxon.expr.XPathContext)
	*/
	public Item evaluateItem(XPathContext context) throws XPathException {
		
		// The container is returned as is, so a context with no scenario yields null, which Saxon
		// treats as the empty sequence.
		return getContext(context).getScenario();
		
	}
	
}
