/*
 * Narrows a fact list to the facts that satisfy all the filters attached to a table resource. Each
 * filter use is first checked and turned into an XPath term. The terms are joined into one
 * conjunction and compiled once through XBRLTableProcessor. Each fact's document is then evaluated
 * against a fresh selector bound to the table's parameters, and the matching facts are collected
 * into a new list.
 */
package com.elbeno.xbrl.om.table;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.filters.XBRLExplicitDimensionFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLFormulaFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLTypedDimensionFilter;
import com.elbeno.xbrl.om.formula.functions.errors.XFException;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidExplicitDimensionQName;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidTypedDimensionQName;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLFactsListImpl;
import com.elbeno.xbrl.om.table.errors.XTRuntimeException;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Collection;
import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;

/**
 * Class to filter facts using filters and formula parameters.
 */
public class FilterHelper {
	
	
	public static <T extends XBRLTableResource & HasFilters> XBRLFactsList filter(XBRLStructuralTable table, T tr, XBRLFactsList facts) throws XFException
	{
		// A null input yields null rather than an empty list.
		if (facts==null) return null;
		StringBuilder formula = new StringBuilder();
		DTSContainer container = table.getTableDefinition().getContainer();
		Collection paramNames = tr.getParameterNames();
		for (XBRLFilterUse fu : GeneralIterable.asIterator(tr.getFilters()))
		{
			XBRLFormulaFilter filter = fu.getFilter();
			//Check that the dimension of an explicit dimension filter is an explicit dimension
			if (filter instanceof XBRLExplicitDimensionFilter)
			{
				QName dimension = ((XBRLExplicitDimensionFilter) filter).getDimension();
				XDTProcessor processor = (XDTProcessor) container.getProcessor("XBRLDimensions");
				// Without the dimensions processor the dimension cannot be resolved, so it is
				// reported as invalid.
				if (processor == null) throw new XFIEInvalidExplicitDimensionQName(dimension);
				XDTDimension xdtDim = processor.getDimension(dimension);
				// Rejects a QName with no known dimension, and a dimension whose type code is
				// anything other than 1.
				if ((xdtDim==null) || (xdtDim.getDimensionType()!=1))
				{
					throw new XFIEInvalidExplicitDimensionQName(dimension);
				}
			}
			//Check that the dimension of a typed dimension filter is a typed dimension
			if (filter instanceof XBRLTypedDimensionFilter)
			{
				QName dimension = ((XBRLTypedDimensionFilter) filter).getDimension();
				XDTProcessor processor = (XDTProcessor) container.getProcessor("XBRLDimensions");
				if (processor == null) throw new XFIEInvalidTypedDimensionQName(dimension);
				XDTDimension xdtDim = processor.getDimension(dimension);
				// Same check as above, except that the typed case expects type code 2.
				if ((xdtDim==null) || (xdtDim.getDimensionType()!=2))
				{
					throw new XFIEInvalidTypedDimensionQName(dimension);
				}
			}
			
			try {
				String xPathTerm=filter.getXPathTerm(paramNames);
				// A filter that yields no XPath term adds no condition and does not affect the
				// result.
				if ((xPathTerm==null) || (xPathTerm.isEmpty())) continue;

				// Builds a conjunction: for terms A and B, where B's use is a complement, the text
				// after the closing parenthesis below is "(A) and (not(B))".
				if (formula.length()>0)
				{
					formula.append(") and (");
				} else
				{
					formula.append("(");
				}
				if (fu.isComplement()) formula.append("not(");
				formula.append(xPathTerm);
				if (fu.isComplement()) formula.append(")");
			} catch (XFValidationException e) {
				throw new XTRuntimeException("XBRL validation exception", e);
			}
		}
		// With no conditions every fact passes, so the given list is returned as is.
		if (formula.length()==0) 
		{
			if (facts instanceof XBRLFactsList) return facts;
			XBRLFactsListImpl result = new XBRLFactsListImpl(container, null);
			for (XBRLFact fact : GeneralIterable.asIterator(facts.iterator())) 
			{
				result.add(fact);
			}
			return result;
		} 
		formula.append(")");
		Vector references = new Vector();
		XPathExecutable exec = XBRLTableProcessor.compileFormulaExpression(formula.toString(), tr, paramNames, references);
		
		XBRLFactsListImpl result = new XBRLFactsListImpl(tr.getContainer(), null);
		for (XBRLFact fact : GeneralIterable.asIterator(facts.iterator())) 
		{
			// A new selector is loaded for each fact because the context item and the variable
			// bindings are set on it each time.
			XPathSelector selector = exec.load();
			table.bindVariablesToParameters(selector, references);
			table.bindVariablesToFormulaParameters(selector, references);
			try {
				// The fact's document node is the context item, so the filter terms are evaluated
				// relative to it.
				selector.setContextItem(fact.getDocument());
				if (selector.effectiveBooleanValue())
				{
					result.add(fact);
				}
			} catch (SaxonApiException e) {
				// One evaluation error aborts the whole filtering instead of skipping that fact.
				throw new XTRuntimeException("Saxon API Exception", new XBRLValidationException(530, e));
			}
		}
		return result;
	}

}
