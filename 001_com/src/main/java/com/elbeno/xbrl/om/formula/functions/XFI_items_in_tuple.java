/*
 * Returns the non-blank fact items that are direct children of a tuple argument, in the tuple's
 * iteration order, as a Saxon ListIterator; any other node raises XPTY0004.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;

import java.util.ArrayList;
import java.util.Iterator;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

public class XFI_items_in_tuple extends XFFunction {
	private static final long serialVersionUID = 2273746851990013426L;

	@Override
	public SequenceIterator iterate(XPathContext context) throws XPathException {
		Item xmlNode = argument[0].evaluateItem(context);
		XBRLFactTuple factTuple;
		if (xmlNode instanceof XBRLFactTuple){
			factTuple = (XBRLFactTuple)xmlNode;
		} else {
			// The cast assumes that a non-tuple argument is still an XMLFragment, so its name can
			// be shown in the message.
			XMLFragment xNode = (XMLFragment)xmlNode;
			String prefix = xNode.getNodeName().getPrefix();
			String eName = (prefix == null || prefix.length() == 0 ? "" : prefix + ":") + xNode.getNodeName().getLocalPart();
			throw new XPathException("The node '" + eName + "' is not an XBRL Fact item!", "XPTY0004");
		}
		ArrayList<Item> items = new ArrayList<Item>();
		Iterator<XBRLFact> factIter = factTuple.iterator();
		while (factIter.hasNext()){
			XBRLFact xbrlFact = factIter.next();
			if (xbrlFact.isBlank()) continue;
			// Nested tuples are not descended into, so items inside a child tuple are not
			// returned, unlike the recursive walk over the whole instance.
			if (xbrlFact instanceof XBRLFactItem) items.add(xbrlFact);
		}

		return new ListIterator(items);
	}

}
