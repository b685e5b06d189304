/*
 * Builds an XPath boolean test that passes a fact when its precision is at least the filter's
 * "minimum" attribute. The constructor that takes a processor reads that attribute first and then
 * compiles. compileFilter writes the expression into xPathTerm, and getXPathTerm hands that string
 * back unchanged. The filter reports an empty set of related aspects, returns null for DTS-derived
 * values, and says it cannot be judged from the DTS alone.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Level;

public class XBRLValuePrecisionFilter extends XBRLFormulaFilterBase {
	private static final long serialVersionUID = -9035487230939057975L;
	
	public final static QName resourceName = new QName("http://xbrl.org/2008/filter/value", "precision", "vf");
	
	private String xPathTerm = null;
	private String minimum = null;
	
	/*
	 * Constructor for InputDTS building purposes
	 */
	public XBRLValuePrecisionFilter(DTSContainer dtsContainer) {
		super(dtsContainer);
	}

	/**
	 * Creates the filter from its resource and compiles it
	 * 
	 * @param formulaProcessor The Processor
	 * @param resource The XBRLResource
	 */
	public XBRLValuePrecisionFilter(XBRLFormulaProcessor formulaProcessor, XBRLResource resource) {
		super(formulaProcessor, resource);
		
		// this is mandatory!
		readMinimum();
		
		// readMinimum must already have run, because the expression splices minimum in. A
		// validation failure is only logged at WARN, so the filter object is still created.
		try {
			compileFilter();
		} catch (XFValidationException e) {
			if (formulaProcessor.getContainer().log.isEnabledFor(Level.WARN))
				formulaProcessor.getContainer().log.warn("Compilation problems on filter: " + e.getMessage());
		}
	}
	
	private void readMinimum() {
		minimum = this.getAttributeValue(new QName("minimum"));
	}

	@Override
	public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> nsList) {
		// The tests run in order. A minimum of 'INF' rejects every fact, and nilled or non-numeric
		// facts fail. Fractions and facts with INF precision pass. Otherwise precision is compared
		// to minimum, which is inserted both as a string literal and as a number plus 0.0. For
		// example, minimum 2 and precision 3 gives 3 ge 2, which is true.
		xPathTerm = "if (_rs__fn:string('"+minimum+"') eq 'INF') then _rs__fn:false() else if (_rs__fn:nilled(.)) then _rs__fn:false() else " +
				"if (_rs__xfi:is-non-numeric(node-name(.))) then _rs__fn:false() else "+
				"if (_rs__xfi:is-fraction(node-name(.))) then _rs__fn:true() else "+
				"if (_rs__fn:string(_rs__xfi:precision(.)) eq 'INF') then _rs__fn:true() else "+
				"(_rs__xfi:precision(.) ge _rs__xs:nonNegativeInteger("+minimum+"+0.0))";
		
		return true;
	}
	
	@Override
	public void collectVariables(Collection<QName> variableQNames, Collection<net.sf.saxon.s9api.QName> usedVariables) {
	}	

	@Override
	public Set<Aspect> getRelatedAspect() {
		return new HashSet<Aspect>();
	}	

	@Override
	public int getFilterWeight() {
		// weight used to order the filters
		return this.getProcessor().getFilterOrderInstance().getFilterWeight(this.getClass());
	}

	@Override
	public String getXPathTerm(Collection<net.sf.saxon.s9api.QName> nsList) {
		return xPathTerm;
	}

	@Override
	public boolean isDTSDependantOnly() {
		// The expression is evaluated against each fact node, so a DTS check alone cannot decide
		// it.
		return false;
	}	
	
	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
		return null;
	}	
}
