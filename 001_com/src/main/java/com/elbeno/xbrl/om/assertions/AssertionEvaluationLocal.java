/*
 * Declares the type-specific evaluation step. XBRLAssertion.evaluateAssertion delegates to it once
 * the instance root and the processor's current variable set are in place.
 */
package com.elbeno.xbrl.om.assertions;

import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.util.XBRLEvaluationContext;
import com.elbeno.xbrl.om.instance.XBRLInstance;

public interface AssertionEvaluationLocal {

	public abstract XBRLAssertionResult[] evaluateAssertionType(
			XBRLInstance instance,
			XBRLEvaluationContext evaluationContext) throws XFValidationException;

}
