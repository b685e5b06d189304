/*
 * Base class for the context accessor functions, whose getContext turns the first argument into an
 * XBRLContext that subclasses then read. A node that already is a context is returned unchanged.
 * Any other node's id attribute is looked up with getContextById, together with the URI of the
 * node's document. A missing id, or an id that finds no context, raises XPTY0004.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLContext;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public abstract class XFI_context_function extends XFFunction
{
	private static final long serialVersionUID = -7937588406414749571L;

	protected XBRLContext getContext(XPathContext context) throws XPathException
	{
        XMLFragment context_node = (XMLFragment)argument[0].evaluateItem(context);
	    if (context_node instanceof XBRLContext)
	    	return (XBRLContext)context_node;
	    else
	    {
	        String ctx_id = context_node.getId();
	        if (ctx_id == null)
	        {
		        String prefix = context_node.getNodeName().getPrefix();
		        // The two error messages share this prefixed-name format and differ only in the
		        // reason given: a missing id or an id not found.
		        String name = ((prefix == null || prefix.length() == 0) ? "" : (prefix + ":")) + context_node.getNodeName().getLocalPart();

		    	throw new XPathException("The node '" + name + "' is not an XBRL context! (missing id attribute)", "XPTY0004");
	        }
	        else
	        {
	        	XBRLContext context2 = getContextById(ctx_id, context_node.getDocument().getDocumentURI());
	        	if (context2 == null)
	        	{
			        String prefix = context_node.getNodeName().getPrefix();
			        String name = ((prefix == null || prefix.length() == 0) ? "" : (prefix + ":")) + context_node.getNodeName().getLocalPart();

			    	throw new XPathException("The node '" + name + "' is not an XBRL context! (not found by id '" + ctx_id + "')", "XPTY0004");
	        	}
	        	else
	        		return context2;
	        }
	    }
	}
}
