package com.elbeno.xbrl.om.formula.functions.custom;

import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.trans.XPathException;

/**
 * Function call that can be replicated for a new static context and container.
 */
public abstract class RecursiveFunctionCall extends FunctionCall
{
	private static final long serialVersionUID = 2846141695933249889L;

	/**
	 * Used to replicate, but with properties of the parent node.
	 * 
	 * @param fc - static context for the new instance
	 * @param parent - container of the new instance
	 * @return the new instance
	 * @throws XPathException
	 */
	abstract public RecursiveFunctionCall newInstance(StaticContext fc, Container parent) throws XPathException;
	
	/**
	 * The return type is narrowed so that a copy can still be re-created later through
	 * newInstance.
	 */
	@Override
	abstract public RecursiveFunctionCall copy();	
}
