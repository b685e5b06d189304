/*
 * Builds an XPath test for facts that carry a given typed dimension, optionally narrowed by a test
 * expression applied to the dimension's value. The filter can also select or exclude those facts
 * directly from a classified fact list. The dimension is resolved by the inherited readDimension,
 * either as a literal QName or as an expression. When resolution hits an unresolved dependency,
 * compilation is marked as delayed. The literal, test-free case marks itself optimizable, and
 * filter and filterComplement answer the same question by set operations on a FactsListClassifier.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveUnresolvedDependency;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.table.layout.FactsListClassifier;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.Set;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * Implementation of the typed dimension filter
 * 
 *
 */
public class XBRLTypedDimensionFilter extends XBRLDimensionFilterAbstract implements IFormulaOptimizableFilter {
	private static final long serialVersionUID = -3492674722707466811L;

	public static final QName resourceName=new QName("http://xbrl.org/2008/filter/dimension","typedDimension","df");
	
	private boolean isOptimizable=false;
	
	public XBRLTypedDimensionFilter(XBRLFormulaProcessor processor,XBRLResource definition) throws XFValidationException {
		super(processor, definition);
		try {
			// Compiles with no variables in scope. An unresolved dependency, or a false result,
			// sets bDelayedCompilation so the filter is left uncompiled for now.
			bIsCompiled=compileFilter(new Vector<net.sf.saxon.s9api.QName>());
			bDelayedCompilation=!bIsCompiled;
		} catch (XFxbrlveUnresolvedDependency e) {
			bDelayedCompilation=true;
		}
	}
	
	public String getTest() {
		return getAttributeValue(new QName("test"));
	}
	
	@Override
	protected boolean compileFilter(Collection<net.sf.saxon.s9api.QName> vars) throws XFValidationException {
		readDimension(vars);
		StringBuilder sb=new StringBuilder();
		String test=getTest();
		
		// Outside strict XPath, the whole test is guarded by rsfcntl:is-fact(.) and wrapped in
		// parentheses, which are closed after the main test.
		if (!getProcessor().isStrictXPath()) {
			sb.append("rsfcntl:is-fact(.) and (");
		}
		if (test==null) {
			sb.append("_rs__xfi:fact-has-typed-dimension(.,");
			if (dimensionEval.mode==XBRLFormulaFilterCommon.XBRLFormulaFilterCommonMode.QNAME) {
				sb.append("QName(\""+dimension.getNamespaceURI()+"\",\""+dimension.getLocalName()+"\")");
				// Only this branch, with no test and a literal dimension, enables the set-based
				// filter and filterComplement paths.
				isOptimizable=true;
			} else {
				sb.append(dimensionExpression);
			}
			sb.append(")");
		} else {
			// With test t on literal dimension D the term is ( has-typed-dimension(.,D) and
			// fact-typed-dimension-value(.,D)[t] ), so the predicate runs against the dimension
			// value.
			sb.append("( _rs__xfi:fact-has-typed-dimension(.,");
			if (dimensionEval.mode==XBRLFormulaFilterCommon.XBRLFormulaFilterCommonMode.QNAME) {
				sb.append("QName(\""+dimension.getNamespaceURI()+"\",\""+dimension.getLocalName()+"\")");
			} else {
				sb.append(dimensionExpression);
			}
			sb.append(") and _rs__xfi:fact-typed-dimension-value(.,");
			if (dimensionEval.mode==XBRLFormulaFilterCommon.XBRLFormulaFilterCommonMode.QNAME) {
				sb.append("QName(\""+dimension.getNamespaceURI()+"\",\""+dimension.getLocalName()+"\")");
			} else {
				sb.append(dimensionExpression);
			}
			sb.append(")["+test+"] )");
		}
		
		if (!getProcessor().isStrictXPath()) {
			sb.append(")");
		}
		xpathTerm=sb.toString();
		return true;
	}
	
	@Override
	public void collectVariables(Collection<QName> vars,Collection<net.sf.saxon.s9api.QName> XPathVars) {
		vars.addAll(requiredVariables);
	}

	@Override
	public int getFilterWeight() {
		return getProcessor().getFilterOrderInstance().getFilterWeight(this.getClass());
	}

	@Override
	public boolean isDTSDependantOnly() {
		return false;
	}

	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
		return null;
	}

	@Override
	protected String getFilterToolTipType() {
		return Messages.getString("XBRLTypedDimensionFilter.ToolTipFilterType");
	}

	@Override
	protected String getFilterToolTipExtra() {
		String test=getTest();
		if (test!=null) {
			return "Test: "+test;
		}
		return null;
	}

	@Override
	public boolean isOptimizable() {
		return isOptimizable;
	}

	@Override
	public void filterComplement(FactsListClassifier facts,Set<XBRLFact> outputFacts) {
		// An empty output set is taken as the starting point and seeded with every fact before the
		// dimension's facts are removed. For facts A, B and C where only B carries the dimension,
		// A and C remain.
		if (outputFacts.isEmpty()) {
			outputFacts.addAll(facts.getAllFacts());
		}
		outputFacts.removeAll(facts.getByTypedDimension(XMLTools.javaxQName(dimension)));
	}

	@Override
	public void filter(FactsListClassifier facts,Set<XBRLFact> outputFacts) {
		Set<XBRLFact> factsOfDimension=facts.getByTypedDimension(XMLTools.javaxQName(dimension));
		// An empty output set is seeded with the dimension's facts. Otherwise it is intersected,
		// narrowing earlier selections to facts that also carry the dimension.
		if (outputFacts.isEmpty()) {
			outputFacts.addAll(factsOfDimension);
		} else {
			outputFacts.retainAll(factsOfDimension);
		}
	}
}
