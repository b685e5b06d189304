/*
 * Implements env-periods. It walks every context of the instance under evaluation, copies each
 * context's period, and keeps each distinct period once. They are ordered through the reverse time
 * comparator and returned as a sequence. When no instance is under evaluation, the sequence is
 * empty.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.util.SortedCollection;

import java.util.ArrayList;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

public class RS_Periods extends XFFunction {

	@Override
	public SequenceIterator iterate(final XPathContext xpathContext)  throws XPathException {

		XBRLInstance instance = this.getFormulaProcessor().getContainer().getUnderEvaluationInstance();
		
		// distinct periods in reverse time order
		final SortedCollection<XBRLPeriod> allPeriodsInOrder = new SortedCollection<XBRLPeriod>(XBRLPeriod.TimeSorterReverseInstance);

		if (instance != null)
			instance.getInstanceRootNode().forEachContext(new XBRLInstanceRootNode.ForEachContext() {
				@Override
				public void withContext(XBRLContext context) {
					// Clones are added, so the returned items are copies rather than the contexts'
					// own period objects.
					XBRLPeriod period = context.getPeriod().clone();
					// The contains check keeps one item for many contexts that share an equal
					// period.
					if (!allPeriodsInOrder.contains(period))
						allPeriodsInOrder.add(period);
				}
			});
		
		return new ListIterator(new ArrayList<Item>(allPeriodsInOrder), allPeriodsInOrder.size());
	}
	
	@Override
	public Expression preEvaluate(ExpressionVisitor visitor) throws XPathException {
		// Returning itself keeps the call from being computed early, because the periods come from
		// the instance under evaluation at run time.
		return this;
	}
	
}
