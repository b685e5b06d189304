/*
 * Builds an XPath test that keeps items whose start-end period ends at the moment given by the
 * resource's date and optional time attributes. Both attribute values are spliced into the
 * expression as XPath text. The term is compiled once in the constructor, and a failure is only
 * logged as a warning. Items whose concept substitutes to xbrli:tuple, and any period that is not
 * start-end, yield false.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.apache.log4j.Level;

public class XBRLPeriodEndFilter extends XBRLPeriodFilterAbstract {
	
	private static final long serialVersionUID = -698696549383578671L;

	public static final QName resourceName = new QName( "http://xbrl.org/2008/filter/period", "periodEnd", "pf" );
	
	public XBRLPeriodEndFilter(XBRLFormulaProcessor processor, XBRLResource res) {
		super(processor, res);
		try {
			compileFilter();
		} catch (XFValidationException e) {
			if(processor.getContainer().log.isEnabledFor(Level.WARN))
				processor.getContainer().log.warn("Compilation problems on filter: " + e.getMessage() );
		}
	}

	@Override
	public boolean compileFilter(  final Collection<net.sf.saxon.s9api.QName>  variables  ) {
		StringBuilder xpath = new StringBuilder();

		String dateExpression = getAttributeValue(new QName("date"));
		String timeExpression = getAttributeValue(new QName("time"));
		
		// Without a time attribute, the end is compared with midnight of the given date plus P1D.
		// A date D therefore matches a period ending at 00:00:00 on the day after D.
		if( timeExpression==null ) {
			// When the tuple QName appears among the concept substitutions of the item's name, the
			// whole test is false() and the period predicate is not evaluated.
			xpath.append("if (_rs__fn:QName(\"http://www.xbrl.org/2003/instance\",\"tuple\") = _rs__xfi:concept-substitutions(_rs__fn:node-name(.))) then (false()) else (" +
					   "_rs__xfi:period(.)[ if (_rs__xfi:is-start-end-period(.)) then (" + 
					   "_rs__xfi:period-end(.) eq (_rs__fn:dateTime("+dateExpression+", _rs__xs:time('00:00:00'))" +
					   "+ _rs__xs:dayTimeDuration('P1D'))) else _rs__fn:false()" +
					   " ])");
		} else {
			// With a time attribute, the end must equal exactly the dateTime built from the date
			// and time expressions, with no day added.
			xpath.append("if (_rs__fn:QName(\"http://www.xbrl.org/2003/instance\",\"tuple\") = _rs__xfi:concept-substitutions(_rs__fn:node-name(.))) then (false()) else (" +
					   "_rs__xfi:period(.)[ if (_rs__xfi:is-start-end-period(.)) then (" + 
					   "_rs__xfi:period-end(.) eq _rs__fn:dateTime("+dateExpression+","+timeExpression+")" +
					   ") else _rs__fn:false()" +
					   " ])");
		}

		xpathTerm = xpath.toString();
		
		return true;
	}

	@Override
	public void collectVariables(final Collection<QName> bindVars, final Collection<net.sf.saxon.s9api.QName> filtersDependantVars) {
		//do nothing
	}

	@Override
	public int getFilterWeight() {
		return getProcessor().getFilterOrderInstance().getFilterWeight(getClass());
	}

	@Override
	public boolean isDTSDependantOnly() {
		return false;
	}
	
	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
		return null;
	}

}
