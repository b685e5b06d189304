/*
 * Returns every non-blank fact item in the instance under evaluation, including items nested at
 * any depth inside tuples. iterate first checks that the argument is the root node of that
 * instance. It then walks the facts with the recursive processIterator, collects the items into
 * one list and hands that list to Saxon as a ListIterator.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import java.util.ArrayList;
import java.util.Iterator;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

public class XFI_items_in_instance extends XFFunction {
	private static final long serialVersionUID = 2273746851990013426L;

	@Override
	public SequenceIterator iterate(XPathContext context) throws XPathException {
		Item xmlNode = argument[0].evaluateItem(context);
		if (!(xmlNode instanceof NodeInfo)){
			throw new XPathException("The argument is not a node!", "XPTY0004");
		}
		
		XBRLInstance instance = getFormulaProcessor().getContainer().getUnderEvaluationInstance();
		// The argument must be the very root node of the instance now under evaluation; any other
		// node, even the root of a different instance, raises XPTY0004.
		if (!((NodeInfo)xmlNode).isSameNodeInfo(instance.getInstanceRootNode())){
			XMLFragment xNode = (XMLFragment)xmlNode;
			String prefix = xNode.getNodeName().getPrefix();
			String eName = (prefix == null || prefix.length() == 0 ? "" : prefix + ":") + xNode.getNodeName().getLocalPart();
			throw new XPathException("The node '" + eName + "' is not an XBRL Fact item!", "XPTY0004");
		}
		
		ArrayList<Item> items = new ArrayList<Item>();
		Iterator<XBRLFact> factIter = instance.getInstanceRootNode().iterator();
		processIterator(factIter, items);

		return new ListIterator(items);
	}

	private void processIterator(Iterator<XBRLFact> factIter, ArrayList<Item> items) {
		while (factIter.hasNext()){
			XBRLFact xbrlFact = factIter.next();
			// Blank facts are skipped, and when a blank fact is a tuple, its content is skipped
			// with it.
			if (xbrlFact.isBlank()) continue;
			if (xbrlFact instanceof XBRLFactItem){
				items.add(xbrlFact);
			} else if (xbrlFact instanceof XBRLFactTuple){
				XBRLFactTuple factTuple = (XBRLFactTuple)xbrlFact;
				Iterator<XBRLFact> iter = factTuple.iterator();
				processIterator(iter, items);
			}
		}
	}

}
