/*
 * Returns every non-blank tuple in the instance under evaluation, at any depth, when its single
 * argument is that instance's root node. The argument must be a node and must be the same node as
 * the root; otherwise XPTY0004 is raised. A depth-first walk then collects the tuples, each one
 * placed before the tuples nested inside it.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFact;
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

public class XFI_tuples_in_instance extends XFFunction {
	private static final long serialVersionUID = 6809330062656086154L;

	public SequenceIterator iterate(XPathContext context) throws XPathException {
		Item item = argument[0].evaluateItem(context);
		
		if(!(item instanceof NodeInfo)) {
			throw new XPathException("The argument is not a node!", "XPTY0004");
		}
		
		DTSContainer container = getFormulaProcessor().getContainer();
		XBRLInstance instance = container.getUnderEvaluationInstance();
		
		// isSameNodeInfo tests node identity, so only the root node of the instance currently
		// under evaluation passes.
		if(! ((NodeInfo)item).isSameNodeInfo(instance.getInstanceRootNode()) ) {
			XMLFragment xbrlItem = (XMLFragment)item;
			
        	String prefix = xbrlItem.getNodeName().getPrefix();
        	String prefixs = (prefix != null && prefix.length() != 0) ? prefix + ":" : "";
        	String lnameStr = prefixs + xbrlItem.getNodeName().getLocalPart();
        	throw new XPathException("The node '" + lnameStr + "' is not an XBRL Fact item!", "XPTY0004");
		}
		
		ArrayList<Item> tuplesInsideTuples = new ArrayList<Item>();
		processIterator(instance.getInstanceRootNode().iterator(), tuplesInsideTuples);
		
		return new ListIterator(tuplesInsideTuples);  
	}


	/**
	 * Adds each tuple and then recurses into its children. Non-tuple facts are passed over, and a
	 * blank fact is skipped together with anything beneath it. For example, the root children
	 * [T1[T2, item], T3] yield T1, T2, T3.
	 */
	private void processIterator(Iterator<XBRLFact> factsInsideInstance, ArrayList<Item> tuplesInsideTuples) {
		while (factsInsideInstance.hasNext()) {
			XBRLFact fact = factsInsideInstance.next();
			if(fact.isBlank()) continue;

			if(fact instanceof XBRLFactTuple) {
				XBRLFactTuple tuple = (XBRLFactTuple)fact;
				tuplesInsideTuples.add(tuple);
				processIterator(tuple.iterator(), tuplesInsideTuples);
			}
		}
	}
}
