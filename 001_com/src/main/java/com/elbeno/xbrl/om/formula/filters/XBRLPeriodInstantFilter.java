package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.apache.log4j.Level;

/**
 * Instant period filter itself along with all the code needed to process parameters
 * and produce the resulting xpath expression.  It assumes that the xpath term has
 * not been produced jet; is done on the fly and once processed returns always the
 * same result
 * 
 *
 */
public class XBRLPeriodInstantFilter extends XBRLPeriodFilterAbstract {
	
	// Identifier to be used on the serialization for this class
	private static final long serialVersionUID = -698696549383578671L;

	/**
	 * Resource name defined by the implemented standard
	 */
	public final static QName resourceName = new QName("http://xbrl.org/2008/filter/period", "periodInstant", "pf");
	
	/**
	 * Constructor of the class to be used on the global filter node processor
	 * 
	 * @param processor
	 * @param resource
	 */
	public XBRLPeriodInstantFilter(XBRLFormulaProcessor processor, XBRLResource resource) {
		
		// Compilation runs once, here. A validation failure is only logged at WARN and
		// construction still completes.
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
	 * The date and time attribute values are pasted verbatim into fn:dateTime as expressions. With
	 * no time, the date stands for the end of that day, so a day is added. Date 2008-12-31
	 * therefore compares against 2009-01-01T00:00:00. With a time, the pair is used as given with
	 * no day added. Tuples and non-instant periods never pass.
	 */
	@Override
	public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> saxonVariables) {
		// Compile the term of the filter
		StringBuilder sb = new StringBuilder();
		String aux1 = null;
		String aux2 = null;
		
		// Get the attributed time
		aux1 = getAttributeValue(new QName("date"));
		// Time is optional, and its absence selects the end-of-day form below.
		aux2 = getAttributeValue(new QName("time"));
		
		// Produce the date
		sb.append("if (_rs__fn:QName(\"http://www.xbrl.org/2003/instance\",\"tuple\") = _rs__xfi:concept-substitutions(_rs__fn:node-name(.))) then (false()) else ");
		
		// Adjust if the time is the null time
		if (aux2 == null)
			sb.append("(_rs__xfi:period(.)[ if (_rs__xfi:is-instant-period(.)) then (_rs__xfi:period-instant(.) eq (_rs__fn:dateTime(" + 
				aux1 + ", _rs__xs:time('00:00:00'))+ _rs__xs:dayTimeDuration('P1D'))) else _rs__fn:false() ])");
		else
			sb.append("(_rs__xfi:period(.)[ if (_rs__xfi:is-instant-period(.)) then (_rs__xfi:period-instant(.) eq _rs__fn:dateTime(" + 
					aux1 + "," + aux2 + ")) else _rs__fn:false() ])");
		
		// Build the xpath term
		xpathTerm = sb.toString(); 
		return true;
	}

	@Override
	public void collectVariables(Collection<javax.xml.namespace.QName> variables, Collection<net.sf.saxon.s9api.QName> saxonVariables) {
		
		// Nothing
	}

	@Override
	public int getFilterWeight() {
		// The weight is looked up by class, so all instances share it.
		return getProcessor().getFilterOrderInstance().getFilterWeight(this.getClass());
	}
	
	@Override
	public boolean isDTSDependantOnly() {
		// Matching depends on each fact's period, not only on the DTS.
		return false;
	}

	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
		return null;
	}
}
