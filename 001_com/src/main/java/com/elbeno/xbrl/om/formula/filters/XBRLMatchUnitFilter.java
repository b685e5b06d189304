/*
 * Builds a unit-matching filter from an XPath template, with #variable and #op left for the
 * superclass. The test requires rsfcntl:is-matched on the bound variable and requires $i to be a
 * fact whose unit corresponds with the context item's unit. The covered aspect is UNIT.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;

import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;

public class XBRLMatchUnitFilter extends XBRLMatchAbstractFilter {

	private static final long serialVersionUID = -2694612207649733396L;

	public static final QName resourceName = new QName( "http://xbrl.org/2008/filter/match", "matchUnit", "mf" );

	public XBRLMatchUnitFilter( XBRLFormulaProcessor processor, XBRLResource res ) {
		super( processor, res, 
			  	"rsfcntl:is-matched(($#variable),4,#any)"
				+" and (#op $i in ($#variable) " +
				"satisfies (rsfcntl:is-fact($i) and _rs__xfi:nodes-correspond(_rs__xfi:unit(.), _rs__xfi:unit($i))))" );
	}

	@Override
	public Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.UNIT);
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
		return Messages.getString("XBRLMatchUnitFilter.getFilterToolTipType");
	}
	
	@Override
	protected String getFilterToolTipExtra() {
		return null;
	}
}
