/*
 * Wraps a RecursiveFunctionCall so that it can stand in an expression tree as an ordinary
 * FunctionCall. Evaluation, iteration, the item type and toString are all delegated to the wrapped
 * call, while adoptChildExpression is sent to a separate parameterHolder call. It lists no
 * operands and returns itself unchanged from simplify, typeCheck and optimize, so those passes
 * leave the wrapped call untouched. Cardinality is always reported as zero or more.
 */
package com.elbeno.xbrl.om.formula.functions.custom;

import java.util.Arrays;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * Function call that delegates its evaluation to a RecursiveFunctionCall.
 *
 */
public class XBRLCustomFunctionRecursiveFunctionCall extends FunctionCall {
	private static final long serialVersionUID = -3447586467636374595L;
	/**
	 * Target of every evaluation and of the item type and toString.
	 */
	private RecursiveFunctionCall other ; 
	/**
	 * Receives the child expressions adopted through this wrapper.
	 */
	private FunctionCall parameterHolder ;

	public XBRLCustomFunctionRecursiveFunctionCall(RecursiveFunctionCall other, FunctionCall parameterHolder) {
		this.other = other ;
		this.parameterHolder = parameterHolder ;
	}
	
	public FunctionCall getResolved() {
		return other ;
	}
	
	public FunctionCall getParameterHolder() {
		return parameterHolder ;
	}
	
	protected void checkArguments(ExpressionVisitor visitor) throws XPathException {
		// nothing to do
	}

	@Override
	public ItemType getItemType() {
		return other.getItemType();
	}

	protected int computeCardinality() {
        // Fixed at zero or more, whatever the wrapped call's declared result type is.
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
	}

	@Override
	public Expression copy() {
		// The copy shares the same wrapped call and parameter holder instead of copying them.
		return new XBRLCustomFunctionRecursiveFunctionCall(other, parameterHolder) ;
	}

	@Override
	public SequenceIterator iterate(XPathContext c) throws XPathException {
		return other.iterate(c);	
	}

	@Override
	public Item evaluateItem(XPathContext c) throws XPathException {
		return other.evaluateItem(c);
	}

	public Iterable<Operand> operands() {
		// An empty operand list means tree walks never descend into the wrapped call's arguments.
		return Arrays.<Operand>asList() ;
	}
	
	@Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        return this ;
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo info) throws XPathException {
    	return this ;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo info) throws XPathException {
    	return this ;
    }
    
    @Override    
	public String toString() {
		return other.toString() ;
	}
	
	@Override
	public void adoptChildExpression(Expression expression) {
		// Children are adopted by the parameter holder, not by this wrapper.
		parameterHolder.adoptChildExpression(expression) ;
    }	
}
