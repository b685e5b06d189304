/*
 * Builds an XPath test that applies the resource's test attribute as a predicate to the item's
 * period. The term is compiled once in the constructor, and a compile failure is only logged as a
 * warning. Items whose concept substitutes to xbrli:tuple always yield false.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.apache.log4j.Level;

public class XBRLPeriodFilter extends XBRLPeriodFilterAbstract {
	private static final long serialVersionUID = -1350773509694520942L;

	public static final QName resourceName = new QName( "http://xbrl.org/2008/filter/period", "period", "pf" );
	
	public XBRLPeriodFilter(XBRLFormulaProcessor processor, XBRLResource res) {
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

		String test = getAttributeValue(new QName("test"));
		
		// The tuple check comes first, so the predicate runs only for items that are not tuples.
		xpath.append("if (_rs__fn:QName(\"http://www.xbrl.org/2003/instance\",\"tuple\") = _rs__xfi:concept-substitutions(_rs__fn:node-name(.))) then (false()) else (" +
				   "_rs__xfi:period(.)[");
		
		// The test attribute text is spliced between the brackets as an XPath predicate, with the
		// period as its context item.
		xpath.append(test);
		
		xpath.append("])");
		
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
