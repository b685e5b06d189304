package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Level;

/**
 * Scenario filter for the same segment filter.  Assumes that the
 * parameters have been already collected and stopped all parse
 * carrying out except the xpath term which is done only once.
 * 
 *
 */
public class XBRLScenarioFilter extends XBRLFormulaFilterBase {
		
	// Identifier for serialization purposes
	private static final long serialVersionUID = -6732158620937258226L;

	/**
	 * Resource name defined by the implemented standard
	 */
	public final static QName resourceName = new QName("http://xbrl.org/2008/filter/segment-scenario", "scenario", "ssf");

	// XPath term of the filter
	private String xpathTerm = null;
	
	/**
	 * Constructor of the class; only used by the formula processor
	 * 
	 * @param processor Base formula processor
	 * @param resource Resource including the filter definition
	 */
	public XBRLScenarioFilter(XBRLFormulaProcessor processor, XBRLResource resource) {
		
		// Compilation runs once, here. A validation failure is only logged at WARN, so xpathTerm
		// may stay null.
		super(processor, resource);
		// Compile the xpath term for the filter
		try {
			compileFilter();
		} catch (XFValidationException e) {
			if (processor.getContainer().log.isEnabledFor(Level.WARN))
				processor.getContainer().log.warn("Compilation problems on filter: " + e.getMessage());
		}
	}

	/**
	 * With no test attribute every fact passes through fn:true(). Otherwise the test is inserted
	 * verbatim as a predicate on the fact's scenario. Test count(*) gt 0 gives
	 * _rs__xfi:scenario(.)[count(*) gt 0]. An empty result counts as false when the term is used
	 * as a condition.
	 */
	@Override
	public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> saxonVariables) {
		// Compile the xpath term of the filter as is defined on XBRL 2.1 common section/xfi functions
		StringBuilder sb = new StringBuilder();
		String aux = null;
		
		// Start by getting the test
		aux = getAttributeValue(new QName("test"));
		
		// Return the xpath term, carry out the parse only once
		if (aux == null)
			xpathTerm = "_rs__fn:true()";
		else {		
			sb.append("_rs__xfi:scenario(.)[");
			sb.append(aux);
			sb.append("]");
			xpathTerm = sb.toString();
		}
		return true;
	}
	
	@Override
	public void collectVariables(Collection<javax.xml.namespace.QName> variables, Collection<net.sf.saxon.s9api.QName> saxonVariables) {
		
		// Nothing to do
	}
	
	/**
	 * The test can look at any part of the scenario, so the whole scenario aspect is covered.
	 */
	@Override
	public Set<Aspect> getRelatedAspect() {
		
		// Any
		return Aspects.make(Aspects.COMPLETESCENARIO);
	}

	@Override
	public String getXPathTerm(Collection<net.sf.saxon.s9api.QName> saxonVariables) {
		// Returns the term built at construction, and the argument is ignored.
		return xpathTerm;
	}

	@Override
	public int getFilterWeight() {
		return getProcessor().getFilterOrderInstance().getFilterWeight(this.getClass());
	}
	
	@Override
	public boolean isDTSDependantOnly() {
		// The test runs on each fact's scenario, not on the DTS alone.
		return false;
	}

	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
		return null;
	}
}
