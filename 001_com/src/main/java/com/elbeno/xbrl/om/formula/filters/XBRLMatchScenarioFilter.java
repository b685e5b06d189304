/*
 * Builds a filter that compares the complete scenario of the context item with the scenario of the
 * bound variable's facts. It does this by giving the superclass an XPath template in which
 * #variable and #op stay unresolved. The covered aspect is COMPLETESCENARIO, and the weight is
 * looked up in the processor's filter order.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;

import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;

public class XBRLMatchScenarioFilter extends XBRLMatchAbstractFilter {

	private static final long serialVersionUID = 2567546582373999337L;

	public static final QName resourceName = new QName( "http://xbrl.org/2008/filter/match", "matchScenario", "mf" );

	public XBRLMatchScenarioFilter( XBRLFormulaProcessor processor, XBRLResource res ) {
		super( processor, res, 
			  	"rsfcntl:is-matched(($#variable),256,#any)"
				+" and (#op $i in ($#variable) " +
				"satisfies (rsfcntl:is-fact($i) and (" 
				+"if (empty(_rs__xfi:scenario(.))) then empty(_rs__xfi:scenario($i)) else if (empty(_rs__xfi:scenario($i))) then false() else _rs__xfi:nodes-correspond(_rs__xfi:scenario(.), _rs__xfi:scenario($i)))))" );
	}

	@Override
	public Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.COMPLETESCENARIO);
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
		// Returns null rather than an empty collection, so callers must test for null.
		return null;
	}
	
	@Override
	protected String getFilterToolTipType() {
		return Messages.getString("XBRLMatchScenarioFilter.getFilterToolTipType");
	}
	
	@Override
	protected String getFilterToolTipExtra() {
		return null;
	}

}
