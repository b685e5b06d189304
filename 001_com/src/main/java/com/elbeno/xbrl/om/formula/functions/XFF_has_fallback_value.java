/*
 * Implements xff:has-fallback-value. At run time it looks up the named variable through the
 * resolver under evaluation and returns true only when that variable defines a fallback and the
 * current evaluation used it. At compile time it registers a statically known variable name as
 * required by the formula under compilation. Pre-evaluation is refused so the result always
 * reflects the evaluation in progress.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.HasFallbackValueResolver;
import com.elbeno.xbrl.om.formula.XBRLVariableResourceUse;
import com.elbeno.xbrl.om.formula.functions.errors.XFFEInvalidFunctionUse;
import com.elbeno.xbrl.util.XMLTools;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.QNameValue;

/**
 * Defined function xff:has-fallback-value().
 */
public class XFF_has_fallback_value extends XFFunction {
	
	@Override
	public Item evaluateItem(XPathContext context) throws XPathException 
	{
	    HasFallbackValueResolver formulaResource = getFormulaProcessor().getUnderEvaluationHasFallbackValue();
	    
	    // With no resolver under evaluation, the function is being called where it is not allowed,
	    // so an invalid-use error with code 2 is raised.
	    if (formulaResource == null) {
	    	throw new XFFEInvalidFunctionUse(2);
	    }
	    
	    Item nameValue = argument[0].evaluateItem(context);

        XBRLVariableResourceUse use = formulaResource.getVariableUse(XMLTools.javaxQName((QNameValue)nameValue));
		return (use.isFallbackDefined() && use.isFallBackEvaluation()) ? BooleanValue.TRUE : BooleanValue.FALSE;
	}
    
    /**
     * Registers the variable named by a statically known argument as required by the formula under compilation.
     */
    @Override
    public void checkArguments(ExpressionVisitor visitor) throws XPathException {
        super.checkArguments(visitor);
        try {
	        // The argument is evaluated with a dynamic context made by the visitor; if it depends
	        // on run-time values, evaluation fails and nothing is registered.
	        Item staticValue = argument[0].evaluateItem(visitor.makeDynamicContext());
	        if (staticValue instanceof QNameValue) {
	        	QNameValue v = (QNameValue)staticValue;
	        	
	            getFormulaProcessor().getUnderCompilationFormulaResource().addRequiredVariable(v);
	        }
        } catch (XPathException e) {
        	// ignore
        } catch (UnsupportedOperationException e2) {
        	// ignore
        }
    }
    
    /*
     * DO NOT PRE-EVALUATE !!
     */
    @Override
    public Expression preEvaluate(ExpressionVisitor visitor) throws XPathException {
        // Returning the call itself keeps it from being folded into a constant at compile time,
        // since the answer depends on which evaluation is running.
        return this;
    }
}
