package com.elbeno.xbrl.om.formula.functions;

import java.util.LinkedList;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ListIterator;

/**
 * Common base class with service functions for extending inferred default dimensions in Fact variables.
 *
 */
public abstract class XFI_fact_dim_container_remainder extends XFFunction {
	
	private static final long serialVersionUID = 3525956515581283456L;


	/**
	 * This method scans the container xbrldi:explicitMember/xbrldi:typedMember and returns a set of elements 
	 * with elements other than the specified above.
	 * 
	 * @param container Container element retrieved from the fact in runtime
	 * @return A set of additional elements used in the closed definition
	 */
	protected SequenceIterator getRemainder(NodeInfo container){		
		LinkedList<NodeInfo> result = new LinkedList<NodeInfo>();
		// A null container gives an empty iterator, not null.
		if (container != null){
			AxisIterator i = container.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
			NodeInfo n = null;
			while (null != (n = i.next())){
				// Every child element in the xbrldi namespace is skipped, covering both
				// explicitMember and typedMember. The remaining children keep document order.
				if ("http://xbrl.org/2006/xbrldi".equals(n.getURI()))
					continue;
				result.add(n);
			}
		}
		return new ListIterator(result);
	}

}
