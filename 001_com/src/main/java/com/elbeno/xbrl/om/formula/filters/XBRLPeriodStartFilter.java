package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.apache.log4j.Level;

/**
 * Start period filter itself along with all the code needed to process the
 * parameters and produce the resulting xpath expression.  It assumes that
 * the xpath term has not been produced or parsed carried out.  On the fly
 * is done and once processed returns always the same result.
 * 
 *
 */
public class XBRLPeriodStartFilter extends XBRLPeriodFilterAbstract {
	
	// Identifier for serialization purposes
	private static final long serialVersionUID = -698696549383578671L;
	
	/**
	 * Resource name defined by the implemented standard
	 */
	public final static QName resourceName = new QName("http://xbrl.org/2008/filter/period", "periodStart", "pf");
	
	/**
	 * Constructor of the class to be used on the global filter node processor
	 * 
	 * @param processor
	 * @param resource
	 */
	public XBRLPeriodStartFilter(XBRLFormulaProcessor processor, XBRLResource resource) {
		
		// Compilation runs once, here. A validation failure is only logged at WARN and
		// construction still completes.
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
	 * Only facts with a start-end period can pass. Instants, other periods and tuples give false.
	 * The date and time values are pasted verbatim into fn:dateTime. Unlike the instant filter, a
	 * missing time means midnight at the start of the date, with no day added. Date 2008-01-01
	 * compares against 2008-01-01T00:00:00.
	 */
	@Override
	public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> saxonVariables) {
		
		// Compile the term of the filter
		StringBuilder sb = new StringBuilder();
		String aux1 = null;
		String aux2 = null;
		
		// Get the attributed time
		aux1 = getAttributeValue(new QName("date"));
		// Time is optional, and its absence selects the midnight form below.
		aux2 = getAttributeValue(new QName("time"));
		
		// Produce the date
		if (aux2 == null)
			sb.append("if (_rs__fn:QName(\"http://www.xbrl.org/2003/instance\",\"tuple\") = _rs__xfi:concept-substitutions(_rs__fn:node-name(.))) then (false()) else (_rs__xfi:period(.)[ if (_rs__xfi:is-start-end-period(.)) then (_rs__xfi:period-start(.) eq _rs__fn:dateTime(" + 
				aux1 + ", _rs__xs:time('00:00:00'))) else _rs__fn:false() ])");
		else
			sb.append("if (_rs__fn:QName(\"http://www.xbrl.org/2003/instance\",\"tuple\") = _rs__xfi:concept-substitutions(_rs__fn:node-name(.))) then (false()) else (_rs__xfi:period(.)[ if (_rs__xfi:is-start-end-period(.)) then (_rs__xfi:period-start(.) eq _rs__fn:dateTime(" + 
					aux1 + "," + aux2 + ")) else _rs__fn:false() ])");
		
		// Build the xpath term
		xpathTerm = sb.toString(); 
		return true;
	}

	@Override
	public void collectVariables(Collection<javax.xml.namespace.QName> variables, Collection<net.sf.saxon.s9api.QName> saxonVariables) {
		
		// Nothing to collect
	}

	@Override
	public int getFilterWeight() {
		// The weight is looked up by class, so all instances share it.
		return getProcessor().getFilterOrderInstance().getFilterWeight(this.getClass());
	}
	
	@Override
	public boolean isDTSDependantOnly() {
		// Matching depends on each fact's period start, not only on the DTS.
		return false;
	}

	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
		return null;
	}
}
