/*
 * Builds a fixed XPath test that keeps items whose period is forever. The term is compiled once in
 * the constructor, and compileFilter reads no attributes and binds no variables.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.apache.log4j.Level;

public class XBRLPeriodForeverFilter extends XBRLPeriodFilterAbstract {
	
	private static final long serialVersionUID = -698696549383578671L;

	public static final QName resourceName = new QName( "http://xbrl.org/2008/filter/period", "forever", "pf" );
	
	public XBRLPeriodForeverFilter(XBRLFormulaProcessor processor, XBRLResource res) {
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
		// Items whose concept substitutes to xbrli:tuple give false(). Any other item passes only
		// if its period satisfies _rs__xfi:is-forever-period.
		xpathTerm  = "if (_rs__fn:QName(\"http://www.xbrl.org/2003/instance\",\"tuple\") = _rs__xfi:concept-substitutions(_rs__fn:node-name(.))) then (false()) else (_rs__xfi:period(.)[_rs__xfi:is-forever-period(.)])";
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
