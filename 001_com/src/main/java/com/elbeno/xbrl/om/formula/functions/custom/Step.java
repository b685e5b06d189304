/*
 * Holds one step of a custom function body: the step element's name attribute and its text
 * expression. makeExpression parses that text against a shared IndependentContext, and evaluate
 * runs the parsed expression and stores its result in a stack-frame slot named after the step.
 * makeExpression must run first, since evaluate and the simplify, optimize and typeCheck wrappers
 * all use expression, which starts null; each wrapper replaces it with what the visitor returns.
 */
package com.elbeno.xbrl.om.formula.functions.custom;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Arrays;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StackFrame;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

class Step
{
	private XMLFragment stepFragment;
	Expression expression=null;
	private String output;
	private QName name;
	
	public Step(XMLFragment s)
	{
		this.stepFragment=s;
		name=stepFragment.getAttributeQNameValue(new QName("name"));
		output=stepFragment.getChildStringValue();
	}
	
	public QName getName() { return name; };

	/**
	 * Returns how many slots allocation added beyond the variables already in the context's
	 * stack-frame map, e.g. 3 variables before and allocateSlots returning 5 gives 2. The
	 * namespace resolver is swapped so prefixes in the step text resolve against the step element,
	 * then put back; if the context had none, the step's resolver stays set.
	 */
	int makeExpression(IndependentContext ic,Container c) throws XPathException
	{
		// Save status
		int v=ic.getStackFrameMap().getNumberOfVariables();
		
		NamespaceResolver tmp=ic.getNamespaceResolver();
		ic.setNamespaceResolver(stepFragment.getXPathNamespaceContext());  		
		
		expression=XBRLCustomFunctionImplementationFunction.parseExpression(this.output, ic, c, 0, -1, 1, null); 
		expression.setContainer(c);
		
		// Allocate. This will create additional private variables. We also exclude them from the total count.
		final int m=ExpressionTool.allocateSlots(expression, ic.getStackFrameMap().getNumberOfVariables(), null)-v;
		
		// Restore status
		if (tmp != null) ic.setNamespaceResolver(tmp);
		return m;
	}	
	
	
    /**
     * Returns the variable's position in the frame's variable map when present; otherwise it
     * allocates a new slot and extends the frame's value array by one null entry so that slot can
     * be written.
     */
    private int findOrGetSlotNumber(XPathContext context, StructuredQName name)
    {
    	// Find an existing slot for the variable
    	int c=0;
        StackFrame stackFrame = context.getStackFrame();
        
        SlotManager map = stackFrame.getStackFrameMap();
        Iterator<StructuredQName> i=map.getVariableMap().iterator();
        while (i.hasNext())
        {
        	StructuredQName q=i.next();
        	
        	if (q.equals(name)) return c;
        	c++;
        }

        // Create a new slot and grow the stack frame values to match
        int p = map.allocateSlotNumber(name);
        Sequence oldA[]=stackFrame.getStackFrameValues();
        oldA=Arrays.copyOf(oldA,oldA.length+1);
        stackFrame.setStackFrameValues(oldA);
        return p;
    }    
	
	/**
	 * The whole result is read into a SequenceExtent before storing, so the variable holds a
	 * materialized value rather than a live iterator; an AssertionError from setLocalVariable is
	 * rethrown as XPathException.
	 */
	public void evaluate(XPathContext context) throws XPathException
	{
		// Please note, we assume that all Sequences are Grounded Values. This assumption is consistent in Saxon for Sequences
		GroundedValue groundValue=SequenceExtent.makeSequenceExtent(expression.iterate(context));
		
		int at=findOrGetSlotNumber(context,XMLTools.structuredQName(getName()));
		
		
		
		try
		{
			context.setLocalVariable(at, groundValue);
		}
		catch (AssertionError ex)
		{
			throw new XPathException(ex);
		}
	}
	
	//------------------------------ Wrapper functions ------------------------------
	public void simplify(ExpressionVisitor visitor) throws XPathException { expression=visitor.simplify(this.expression); }
	public void optimize(ExpressionVisitor visitor, ContextItemStaticInfo info) throws XPathException { expression=visitor.optimize(this.expression,info); }
	public void typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo info) throws XPathException { expression=visitor.typeCheck(this.expression,info); }

	@Override
	public String toString() { return "$"+XMLTools.qnameToString2(name)+"="+(expression==null?output:expression); }
}
