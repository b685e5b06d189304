/*
 * Implements env-entities. It walks every context of the instance under evaluation and copies each
 * context's entity with its segment cleared. The copies are ordered and deduplicated through the
 * entity comparator, then returned as a sequence. When no instance is under evaluation, the
 * sequence is empty.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;

import java.util.ArrayList;
import java.util.TreeSet;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

public class RS_Entities extends XFFunction {

	@Override
	public SequenceIterator iterate(final XPathContext xpathContext)  throws XPathException {
		
		XBRLInstance instance = this.getFormulaProcessor().getContainer().getUnderEvaluationInstance();
		
		// return a treeset
		final TreeSet<XBRLEntity> allEntitiesInOrder = new TreeSet<XBRLEntity>(XBRLEntity.EntityComparatorInstance);

		if (instance != null)
			instance.getInstanceRootNode().forEachContext(new XBRLInstanceRootNode.ForEachContext() {
				@Override
				public void withContext(XBRLContext context) {
					// Cloning before clearing the segment leaves the context's own entity
					// untouched. With a null segment, entities that differ only in segment compare
					// equal in the TreeSet and are kept once.
					XBRLEntity entity = context.getEntity().clone();
					entity.setSegment(null); // clear segment
					allEntitiesInOrder.add(entity);
				}
			});
		
		return new ListIterator(new ArrayList<Item>(allEntitiesInOrder), allEntitiesInOrder.size());
	}
	
	@Override
	public Expression preEvaluate(ExpressionVisitor visitor) throws XPathException {
		// Returning itself keeps the call from being computed early, since its result depends on
		// whichever instance is under evaluation at run time.
		return this;
	}
	
}
