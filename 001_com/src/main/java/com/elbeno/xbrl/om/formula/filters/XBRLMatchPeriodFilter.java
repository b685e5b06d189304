/*
 * Builds a period-matching filter by handing the superclass an XPath template, with the #variable
 * and #op tokens left unresolved in the string. The test requires rsfcntl:is-matched on the bound
 * variable. It then requires a candidate $i to be a fact whose period corresponds node for node
 * with the period of the context item. The covered aspect is PERIOD, and the weight is looked up
 * in the processor's filter order.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;

import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;

public class XBRLMatchPeriodFilter extends XBRLMatchAbstractFilter {

	private static final long serialVersionUID = 8764169017709524623L;

	public static final QName resourceName = new QName( "http://xbrl.org/2008/filter/match", "matchPeriod", "mf" );

	public XBRLMatchPeriodFilter( XBRLFormulaProcessor processor, XBRLResource res ) {
		super( processor, res, 
			  	"rsfcntl:is-matched(($#variable),16,#any)"
			  	+" and (#op $i in ($#variable) " +
			  	"satisfies (rsfcntl:is-fact($i) and (" 
			  	+ (processor.isStrictXPath()?"":"(if ($i instance of node()) then ")
			  	+"_rs__xfi:nodes-correspond(_rs__xfi:period(.), _rs__xfi:period($i))" + 
			  	(processor.isStrictXPath()?"":" else false())") + ")))" );
	}

	@Override
	public Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.PERIOD);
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
		return Messages.getString("XBRLMatchPeriodFilter.getFilterToolTipType");
	}
	
	@Override
	protected String getFilterToolTipExtra() {
		return null;
	}

}
