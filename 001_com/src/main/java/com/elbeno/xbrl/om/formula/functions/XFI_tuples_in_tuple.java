/*
 * Returns the non-blank tuples that are direct children of the tuple given as argument; any other
 * fact raises XPTY0004 naming the node.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;

import java.util.ArrayList;
import java.util.Iterator;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

public class XFI_tuples_in_tuple extends XFFunction {
	
	private static final long serialVersionUID = 2273746851990013426L;

	public SequenceIterator iterate(XPathContext context) throws XPathException {
		Item item = argument[0].evaluateItem(context);
		
		XBRLFact fact = (XBRLFact)item;
		XBRLFactTuple tuple = null;
		
		// Only the first level is scanned. For T1[T2[T3], item] the result is just T2, unlike the
		// recursive walk over a whole instance.
		if(fact instanceof XBRLFactTuple) {
			tuple = (XBRLFactTuple)item;
			
			ArrayList<Item> tuplesInTuple = new ArrayList<Item>();
			Iterator<XBRLFact> f = tuple.iterator();
			while(f.hasNext()) {
				XBRLFact tupleFact = f.next();
				if(tupleFact.isBlank()) continue;
				
				if(tupleFact instanceof XBRLFactTuple) {
					tuplesInTuple.add(tupleFact);
				}
			}
			return new ListIterator(tuplesInTuple);  
		}
		
		// The error names the node in "prefix:local" form when it has a prefix, otherwise by its
		// local name alone.
		String prefix = fact.getNodeName().getPrefix();
    	String prefixs = (prefix != null && prefix.length() != 0) ? prefix + ":" : "";
    	String lnameStr = prefixs + fact.getNodeName().getLocalPart();
    	throw new XPathException("The node '" + lnameStr + "' is not an XBRL Fact item!", "XPTY0004");

	}
	

}
