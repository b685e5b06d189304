/*
 * Contract shared by formula filters: each yields an XPath term, its related aspects and the
 * variables it needs. Each also gives a weight and label that XBRLFilterOrderToolImpl compares to
 * order filters.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;
import java.util.Set;

import net.sf.saxon.s9api.QName;

/**
 * Common contract of formula filters.
 */
public interface XBRLFormulaFilter {
	String getXPathTerm(Collection<QName> xpathNames) throws XFValidationException;
	Set<Aspect> getRelatedAspect();
	/**
	 * Variable names use the javax QName; XPath names use Saxon's QName.
	 */
	void collectVariables(Collection<javax.xml.namespace.QName> variableNames, Collection<QName> xpathNames);
	int getFilterWeight();
	String getLabel();
	boolean isDTSDependantOnly();
	Collection<? extends Object> getAspectDistinctValuesFromDTS();
	XBRLFormulaProcessor getProcessor();
}
