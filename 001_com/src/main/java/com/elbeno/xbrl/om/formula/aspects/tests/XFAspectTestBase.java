/*
 * Adapts the node-level equivalentValues of the interface to XDM values. Each overload unwraps
 * XdmNode arguments to their underlying NodeInfo and delegates to the subclass. An argument that
 * is not a single node, such as an atomic value or a sequence, makes the result false.
 */
package com.elbeno.xbrl.om.formula.aspects.tests;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

public abstract class XFAspectTestBase implements XFAspectTestInterface {
	
	public boolean equivalentValues(XdmValue var1, XdmValue var2) throws XFValidationException {
		if (var1 instanceof XdmNode && var2 instanceof XdmNode) 
			return equivalentValues(((XdmNode) var1).getUnderlyingNode(), ((XdmNode) var2).getUnderlyingNode());
		return false;
	}

	public boolean equivalentValues(XdmValue var1, NodeInfo ni2) throws XFValidationException {
		if (var1 instanceof XdmNode)
			return equivalentValues(((XdmNode) var1).getUnderlyingNode(), ni2);
		return false;
	}

	public boolean equivalentValues(NodeInfo ni1, XdmValue var2) throws XFValidationException {
		if (var2 instanceof XdmNode)
			return equivalentValues(ni1, ((XdmNode) var2).getUnderlyingNode());
		return false;
	}
}
