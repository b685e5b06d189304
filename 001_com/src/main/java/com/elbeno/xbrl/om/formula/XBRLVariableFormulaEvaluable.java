/*
 * Contract for variable resources the formula engine can evaluate. evaluateValue and
 * rawEvaluateValue produce an Evaluation against a new context node and a collection of variable
 * uses, and evaluateValue also takes the variable set. checkVariable and getVariablesRequired
 * report dependencies, getFilters returns filter uses per aspect, and adjustValueAccordingToType
 * reshapes an evaluated value given an item context.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;

public interface XBRLVariableFormulaEvaluable {
	Evaluation evaluateValue(XMLFragment newContext, Collection<XBRLVariableResourceUse> additionalVariables, XBRLVariableSetResource vs)
			throws XFValidationException;
	Evaluation rawEvaluateValue(XMLFragment newContext, Collection<XBRLVariableResourceUse> orderedAll)
			throws XFValidationException;
	boolean isBindAsSequence();
	/**
	 * varName is a javax QName while allVariables holds Saxon s9api QNames, so callers must
	 * convert between the two kinds.
	 */
	boolean checkVariable(XBRLVariablesHolder resourceUse, QName varName, Collection<net.sf.saxon.s9api.QName> allVariables) throws XFValidationException;
	Collection<QName> getVariablesRequired(XBRLVariablesHolder resourceUse);
	XBRLFormulaProcessor getProcessor();
	List<XBRLFilterUse> getFilters(Aspect aspect);
	XBRLVariableType getVariableType();
	XdmValue adjustValueAccordingToType(XdmValue evaluateAsXdmValue, XdmItem itemContext) throws XFValidationException;
	void clear() throws Throwable;
	XMLFragment getXMLFragment();
	void reset() throws Throwable;
}
