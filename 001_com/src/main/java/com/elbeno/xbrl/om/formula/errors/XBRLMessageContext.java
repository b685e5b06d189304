/*
 * Supplies everything a result message needs at evaluation time: the assertion's message
 * variables, its context item, the variable names in scope, variable lookup by name, and
 * uncovered-aspect values and lists.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.formula.HasFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLVariableResourceUse;

import java.util.Collection;
import java.util.HashSet;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

public interface XBRLMessageContext extends HasFormulaProcessor {
	
	public Collection<? extends XBRLVariableResourceUse> getAssertionMessageVariables();
	
	public XdmItem getAssertionContextItem();

	/**
	 * Adds names into the caller's set instead of returning a new collection.
	 */
	public void collectAssertionVariablenames(HashSet<QName> bindingVariableQNames);

	public XBRLVariableResourceUse getVariableUse(QName requiredVariableQName);

	public XdmValue getUncoveredAspectValue(Aspect aspect, Aspect excludeAspect) throws XFValidationException;

	public boolean isImplicitFilter();

	public Collection<QNameValue> getUncoveredDimensionalAspects();

	public Collection<StringValue> getUncoveredNonDimensionalAspects();

}
