/*
 * Lets a fact through when its parent node is the very same node as the parent of the variable's
 * items. The "is" operator tests node identity, so two facts under parents that merely look alike
 * do not match.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;

import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;

public class XBRLMatchLocationFilter extends XBRLMatchAbstractFilter {
	private static final long serialVersionUID = 1962278289325845455L;
	public static final QName resourceName = new QName("http://xbrl.org/2008/filter/match","matchLocation","mf");

	public XBRLMatchLocationFilter(XBRLFormulaProcessor processor, XBRLResource resource) {
		// For variable "v" and matchAny false, this gives "every $i in ($v) satisfies (./.. is
		// $i/..)". Over an empty sequence the quantified part alone is true under every and false
		// under some.
		super(processor,
				resource,"rsfcntl:is-matched(($#variable),2,#any) and (#op $i in ($#variable) satisfies (./.. is $i/..))"
		);
	}

	@Override
	public Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.LOCATION);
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

	@Override
	protected String getFilterToolTipType(){
		return Messages.getString("XBRLMatchLocationFilter.getFilterToolTipType");
	}
	@Override
	protected String getFilterToolTipExtra(){
		return null;
	}
}
