/*
 * Gives the unit functions a shared way to turn their first argument into a unit and to gather
 * measure nodes from an XPath result. A unit argument is used as is; any other argument is treated
 * as an XML fragment and its id is looked up as a unit in that fragment's document. Subclasses
 * call the lookup first, then pass their measure path results to the collector.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLUnit;

import java.util.ArrayList;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.trans.XPathException;

public abstract class XFI_unit_function extends XFFunction {

	private static final long serialVersionUID = 6278860330626949644L;

	/**
	 * Appends only node items, unwrapped to their underlying NodeInfo, in result order. Atomic
	 * values are dropped, and the given list is extended rather than cleared.
	 */
	protected void readSequenceOfMeasures(XdmSequenceIterator seq, ArrayList<NodeInfo> sequence) {
		XdmItem xdmItem;
		while(seq.hasNext()) {
			xdmItem = seq.next();
			if(xdmItem instanceof XdmNode) {
				NodeInfo ninfo = ((XdmNode)xdmItem).getUnderlyingNode();
				sequence.add(ninfo);
			}
		}		
	}

	protected XBRLUnit getUnit(XPathContext context) throws XPathException {
		Item item = argument[0].evaluateItem(context);
		XBRLUnit unit;
		
		if(item instanceof XBRLUnit) {
			unit = (XBRLUnit)item;
		}
		else {
			XMLFragment xmlFragment = (XMLFragment)item;
			String idref = xmlFragment.getId();
			// A fragment without an id cannot be matched, so it fails with XPTY0004 before any
			// lookup is tried.
			if(idref == null) {
	        	String prefix = xmlFragment.getNodeName().getPrefix();
	        	String prefixs = (prefix != null && prefix.length() != 0) ? prefix + ":" : "";
	        	String lnameStr = prefixs + xmlFragment.getNodeName().getLocalPart();
	        	throw new XPathException("The node '" + lnameStr + "' is not an XBRL unit! (missing id attribute)" , "XPTY0004");
			}
			else {
				unit = getUnitById(idref, xmlFragment.getDocument().getDocumentURI());
				if(unit == null) {
		        	String prefix = xmlFragment.getNodeName().getPrefix();
		        	String prefixs = (prefix != null && prefix.length() != 0) ? prefix + ":" : "";
		        	String lnameStr = prefixs + xmlFragment.getNodeName().getLocalPart();
		        	throw new XPathException("The node '" + lnameStr + "' is not an XBRL unit! (not found by id '" + idref + "')" , "XPTY0004");
				}
			}
		}
		
		return unit;
	}	
}
