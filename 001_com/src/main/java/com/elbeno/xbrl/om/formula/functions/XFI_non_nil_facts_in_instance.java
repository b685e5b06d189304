/*
 * Produces the non-nil, non-blank, non-dead facts of the current instance, descending into non-nil
 * tuples. An optional optimizer can supply a cached list, pre-filter the facts, or apply
 * variable-set and implicit filters. iterate first asks the optimizer for a cached NON_NILL list.
 * If there is none it builds one through addIterator; otherwise it may re-apply implicit filtering
 * to the cached list. The resulting list is stored back in the optimizer before it is returned.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.util.XFIImplicitFilterOptimizer;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

public class XFI_non_nil_facts_in_instance extends XFI_ImplicitFilterOptimizableImpl {
	private static final long serialVersionUID = -8071595238955805009L;

	@Override
	public SequenceIterator iterate(XPathContext context) throws XPathException {
		XBRLInstanceRootNode rootCurrent = getRootNode("xfi:non-nil-facts-in-instance(...)", context);

		List<Item> items = null;
		XFIImplicitFilterOptimizer optimizer = getOptimizer();
		if (optimizer != null){
			items = optimizer.getOptimizedListIterator(XFIImplicitFilterOptimizer.Type.NON_NILL);
		}
		if (items == null){
			items = new LinkedList<Item>();
			Iterator<XBRLFact> factIter = null;
			// With PREVARIABLESETFILTERS the optimizer chooses the starting facts through
			// checkPreFilter; otherwise every top-level fact of the root is walked.
			if (optimizer != null && optimizer.getOptimizationMode().contains(XFIImplicitFilterOptimizer.Mode.PREVARIABLESETFILTERS)){
				factIter = optimizer.checkPreFilter(rootCurrent);
			} else {
				factIter = rootCurrent.iterator();
			}
			try {
				addIterator(factIter, items, optimizer);
			} catch (XFValidationException e) {
				throw new XPathException(e);
			}
		} else if (optimizer != null && !optimizer.isOptimizedSet()){
			LinkedList<Item> l = new LinkedList<Item>();
			boolean implicit = optimizer.getOptimizationMode().contains(XFIImplicitFilterOptimizer.Mode.IMPLICIT);
			try {
				for (Item item : items) {
					XBRLFact fact = (XBRLFact) item;
					if (implicit){
						if (optimizer.checkImplicitFiltering(fact)){
							l.add(item);
						}
					} else {
						l.add(item);
					}
				}
				items = l;
			} catch (XFValidationException e) {
				throw new XPathException(e);
			}
		}

		if (optimizer != null){
			optimizer.setOptimizedListIterator(items, XFIImplicitFilterOptimizer.Type.NON_NILL);
		}
		return new ListIterator(items);
	}

	private void addIterator(Iterator<XBRLFact> factIter, List<Item> items, XFIImplicitFilterOptimizer optimizer) throws XFValidationException {
		boolean filter = optimizer != null && optimizer.getOptimizationMode().contains(XFIImplicitFilterOptimizer.Mode.VARIABLESETFILTERS);
		boolean implicit = optimizer != null && optimizer.getOptimizationMode().contains(XFIImplicitFilterOptimizer.Mode.IMPLICIT);

		while (factIter.hasNext()){
			XBRLFact xbrlFact = factIter.next();
			if (xbrlFact.isDead()) continue;
			if (xbrlFact.isBlank()) continue;
			boolean bAdd = true;
			// A nil fact is dropped together with its content. A non-nil tuple is recursed into
			// even when the tuple itself fails the filters.
			if (!xbrlFact.isNil()){
				if (filter){
					bAdd = optimizer.checkFilters(xbrlFact);
				}
				if (bAdd){
					if (implicit){
						bAdd = optimizer.checkImplicitFiltering(xbrlFact);
					}
					if (bAdd){
						items.add(xbrlFact);
					}
				}
				if (xbrlFact instanceof XBRLFactTuple){
					addIterator(((XBRLFactTuple)xbrlFact).iterator(), items, optimizer);
				}
			}
		}
	}

}
