/*
 * Returns, for a fact item, the sequence produced by the inherited getRemainder applied to its
 * context's scenario. Any other item raises XPTY0004, with the node shown as prefix:local or just
 * the local part.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class XFI_fact_scenario_remainder extends XFI_fact_dim_container_remainder {

	private static final long serialVersionUID = -2204610494848085715L;

	public XFI_fact_scenario_remainder() {
		super();
	}

	@Override
	public SequenceIterator iterate(XPathContext xpc) throws XPathException {
		Item item = this.argument[0].evaluateItem(xpc);
		if (item instanceof XBRLFactItem) {
			// The scenario is passed as returned by the context, so what happens when it is absent
			// depends on getRemainder.
			return this.getRemainder(((XBRLFactItem)item).getContext().getScenario());
		}
	
		String prefix = ((XMLFragment) item).getNodeName().getPrefix();
		String name = (prefix == null || prefix.length() == 0 ? "" : prefix + ":") + (((XMLFragment) item).getNodeName().getLocalPart());
		throw new XPathException("The node '" + name + "' is not an XBRL Fact item!", "XPTY0004");
	}

}
