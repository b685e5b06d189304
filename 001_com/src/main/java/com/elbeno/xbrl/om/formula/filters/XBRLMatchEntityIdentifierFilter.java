/*
 * Lets a fact through when its entity identifier scheme and identifier value both equal those of
 * the variable's items. Each compared item must also pass rsfcntl:is-fact. A scheme match alone is
 * not enough, because the two eq tests are joined by "and".
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;

import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;

public class XBRLMatchEntityIdentifierFilter extends XBRLMatchAbstractFilter {
	private static final long serialVersionUID = -4540273242050774993L;
	public static final QName resourceName = new QName("http://xbrl.org/2008/filter/match","matchEntityIdentifier","mf");

	/**
	 * With matchAny true and variable "v", the quantifier becomes "some $i in ($v) satisfies
	 * (...)", so one item with the same scheme and value is enough. With matchAny false, every
	 * item must agree.
	 */
	public XBRLMatchEntityIdentifierFilter(XBRLFormulaProcessor processor, XBRLResource resource) {
		super(processor,
				resource,"rsfcntl:is-matched(($#variable),8,#any)"
					    + " and"
						+ " (#op $i in ($#variable) "
						+ "satisfies"
							+ " (" + "rsfcntl" + ":is-fact($i)"
							+ " and (_rs__xfi:fact-identifier-scheme(.) eq _rs__xfi:fact-identifier-scheme($i))"
							+ " and (_rs__xfi:fact-identifier-value(.) eq _rs__xfi:fact-identifier-value($i))"
						+ ")"
					+")"
		);
	}

	@Override
	public Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.ENTITYIDENTIFIER);
	}

	@Override
	public int getFilterWeight() {
		return getProcessor().getFilterOrderInstance().getFilterWeight(getClass());
	}

	/**
	 * Reports false and, below, no DTS-derived values (null), like the other match filters.
	 */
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
		return Messages.getString("XBRLMatchEntityIdentifierFilter.getFilterToolTipType");
	}
	@Override
	protected String getFilterToolTipExtra(){
		return null;
	}
}
