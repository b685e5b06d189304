/*
 * Implements uncovered-non-dimensional-aspects by returning, as a sequence, the non-dimensional
 * aspects that the formula processor's current resolver reports as uncovered. It fails with
 * XFFEInvalidFunctionUse when no such resolver is set.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.HasUncoveredNonDimensionalAspectsResolver;
import com.elbeno.xbrl.om.formula.functions.errors.XFFEInvalidFunctionUse;

import java.util.ArrayList;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

public class XFF_uncovered_non_dimensional_aspects
    extends XFFunction
{
	public SequenceIterator iterate(final XPathContext context) throws XPathException {
		HasUncoveredNonDimensionalAspectsResolver day = 
				getFormulaProcessor().getUnderEvaluationUncoveredNonDimensionalAspects();
		
		if (day == null)
			throw new XFFEInvalidFunctionUse(4);
		
		// The ArrayList constructor copies the collection, so the returned iterator does not walk
		// the resolver's own collection.
		ArrayList list = new ArrayList<>(day.getUncoveredNonDimensionalAspects());
		
		return new ListIterator(list);
	}
	
	/**
	 * Returning this keeps the call from being evaluated early, since the result depends on the
	 * resolver set at evaluation time.
	 */
	@Override
	public Expression preEvaluate(ExpressionVisitor arg0)
			throws XPathException {
		return this;
	}
}
