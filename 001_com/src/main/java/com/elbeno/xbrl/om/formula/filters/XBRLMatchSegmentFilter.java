/*
 * Builds a filter that compares the complete segment of the context item with the segment of the
 * bound variable's facts. The superclass receives an XPath template with #variable and #op
 * unresolved. Unlike the other match templates here, this one calls the segment functions through
 * the plain xfi: prefix. The covered aspect is COMPLETESEGMENT, and the weight is looked up in the
 * processor's filter order.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;

import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;

public class XBRLMatchSegmentFilter extends XBRLMatchAbstractFilter {

	private static final long serialVersionUID = -2461632310145560244L;

	public static final QName resourceName = new QName( "http://xbrl.org/2008/filter/match", "matchSegment", "mf" );

	public XBRLMatchSegmentFilter( XBRLFormulaProcessor processor, XBRLResource res ) {
		super( processor, res, 
			  	"rsfcntl:is-matched(($#variable),64,#any)"
			  	+ " and (#op $i in ($#variable)" + 
				" satisfies (rsfcntl:is-fact($i) and (if (empty(xfi:segment(.))) then empty(xfi:segment($i)) else if (empty(xfi:segment($i))) then false() else xfi:nodes-correspond(xfi:segment(.), xfi:segment($i)))))" );
	}

	@Override
	public Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.COMPLETESEGMENT);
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
		return Messages.getString("XBRLMatchSegmentFilter.getFilterToolTipType");
	}

	@Override
	protected String getFilterToolTipExtra() {
		return null;
	}
}
