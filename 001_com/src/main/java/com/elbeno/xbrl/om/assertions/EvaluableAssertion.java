package com.elbeno.xbrl.om.assertions;

import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.util.XBRLEvaluationContext;
import com.elbeno.xbrl.om.instance.XBRLInstance;

/**
* Interface that all assertions must implement to be processed
*
*/
public interface EvaluableAssertion {

    /**
     * Get the evaluation label.
     */
    public abstract String getLabel();

    /**
     * Get the evaluation ErrorIdentification.
     */
    public abstract String getErrorIdentification();

    /**
     * Evaluate an assertion.
     * 
     * @param instance
     * @param evaluationContext
     * @return
     * @throws XFValidationException
     */
    public abstract XBRLAssertionResult[] evaluateAssertion(XBRLInstance instance,
            XBRLEvaluationContext evaluationContext) throws XFValidationException;

    /**
     * Gives access to the XBRL resource behind the assertion, alongside the label and error
     * identification declared above.
     */
    XBRLResource getResource();

}
