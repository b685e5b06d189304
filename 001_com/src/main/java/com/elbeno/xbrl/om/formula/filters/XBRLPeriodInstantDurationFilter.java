package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.apache.log4j.Level;

/**
 * Instant duration period filter itself along with all the code needed to process
 * parameters and produce the resulting xpath expression.  
 * It assumes that the xpath term defining the filter has not been produced jet);
 * is done on the fly and once processed returns always the same result
 * 
 * <br> <br>
 * 
 * Records the variable used on the duration definition.
 * 
 *
 */
public class XBRLPeriodInstantDurationFilter extends XBRLPeriodFilterAbstract {
	
	// Identifier to be used for serialization purposes
	private static final long serialVersionUID = -698696549383578671L;
	
	/**
	 * Resource name defined by the implemented standard
	 */
	public final static QName resourceName = new QName("http://xbrl.org/2008/filter/period", "instantDuration", "pf");
	
	// Captured fields from the formula period instant duration filter definition
	private QName variable = null;
	
	/**
	 * Constructor of the class to be used on the global filter node processor
	 * @param processor
	 * @param resource
	 */
	public XBRLPeriodInstantDurationFilter(XBRLFormulaProcessor processor, XBRLResource resource) {
		
		// Compilation runs once, here. A validation failure is only logged at WARN, so
		// construction always completes.
		super(processor, resource);
		// Compile the filter
		try {
			compileFilter();
		} catch (XFValidationException e) {
			if (processor.getContainer().log.isEnabledFor(Level.WARN))
				processor.getContainer().log.warn("Compilation problems on filter: " + e.getMessage());
		}
	}

	/**
	 * Only boundary "start" or "end" builds a real test. Any other value, or no boundary
	 * attribute, gives fn:false() and no fact passes. Tuples, and a variable not bound to a fact,
	 * also give false. The variable is written as prefix:local, or just local when the prefix is
	 * empty, e.g. $eg:v or $v.
	 */
	@Override
	public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> saxonVariables) {
		
		// Variables
		StringBuilder sb = new StringBuilder();
		String aux = null;
		
		// Start with the attribute "boundary"
		aux = getAttributeValue(new QName("boundary"));
		
		// Start with the attribute "variable"
		variable = getAttributeQNameValue(new QName("variable"));
		
		// Identify the boundary
		if ("start".equals(aux)) {
			// Passes only when this fact has an instant period and the variable's fact has a
			// start-end period, and the instant equals that period's start.
			sb.append("if (fn:QName(\"http://www.xbrl.org/2003/instance\",\"tuple\") = xfi:concept-substitutions(fn:node-name(.)) or rsfcntl:is-fact($" + 
					((variable.getPrefix().length() == 0)?variable.getLocalPart():(variable.getPrefix() + ":" + variable.getLocalPart())) + ") eq false()) then (false()) else (xfi:period(.)[ if (xfi:is-instant-period(.) and xfi:is-start-end-period(xfi:period($" +
					((variable.getPrefix().length() == 0)?variable.getLocalPart():(variable.getPrefix() + ":" + variable.getLocalPart())) + "))) then (xfi:period-instant(.) eq xfi:period-start(xfi:period($" +
							((variable.getPrefix().length() == 0)?variable.getLocalPart():(variable.getPrefix() + ":" + variable.getLocalPart())) + "))) else fn:false() ])");			
		} else if ("end".equals(aux)) {
			// Same as the start case, but the instant is compared with the end of the variable's
			// period.
			sb.append("if (fn:QName(\"http://www.xbrl.org/2003/instance\",\"tuple\") = xfi:concept-substitutions(fn:node-name(.)) or rsfcntl:is-fact($" + 
					((variable.getPrefix().length() == 0)?variable.getLocalPart():(variable.getPrefix() + ":" + variable.getLocalPart())) + ") eq false()) then (false()) else (xfi:period(.)[ if (xfi:is-instant-period(.) and xfi:is-start-end-period(xfi:period($" +
					((variable.getPrefix().length() == 0)?variable.getLocalPart():(variable.getPrefix() + ":" + variable.getLocalPart())) + "))) then (xfi:period-instant(.) eq xfi:period-end(xfi:period($" +
							((variable.getPrefix().length() == 0)?variable.getLocalPart():(variable.getPrefix() + ":" + variable.getLocalPart())) + "))) else fn:false() ])");
		} else {
			sb.append("fn:false()");
		}
		
		// Build the xpath term
		xpathTerm = sb.toString(); 
		return true;
	}

	/**
	 * Reports the variable so the processor knows this filter depends on it. It stays null until
	 * compileFilter has set it.
	 */
	@Override
	public void collectVariables(Collection<javax.xml.namespace.QName> variables, Collection<net.sf.saxon.s9api.QName> saxonVariables) {
		
		// Any
		if (variable != null)
			variables.add(variable);
	}

	@Override
	public int getFilterWeight() {
		// The weight is looked up by class, so every instance of this filter sorts the same way.
		return getProcessor().getFilterOrderInstance().getFilterWeight(getClass());
	}
	
	@Override
	public boolean isDTSDependantOnly() {
		// The result depends on instance facts, not only the DTS, so there are no distinct values
		// to offer from the DTS.
		return false;
	}

	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
		return null;
	}
}
