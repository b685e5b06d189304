/*
 * Lets a fact through only when its concept's namespace URI and local name both equal those of the
 * items bound to the named variable. With matchAny the test needs one such item (some); without
 * it, every item must match (every).
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;

import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;

public class XBRLMatchConceptFilter extends XBRLMatchAbstractFilter {

	private static final long serialVersionUID = 7845910433844657250L;
	public static final QName resourceName = new QName("http://xbrl.org/2008/filter/match", "matchConcept", "mf");

	/**
	 * For variable "v" with matchAny false, the term becomes "rsfcntl:is-matched(($v),1,false())
	 * and (every $i in ($v) satisfies ((namespace-uri(.) eq namespace-uri($i)) and (local-name(.)
	 * eq local-name($i))))".
	 */
	public XBRLMatchConceptFilter(XBRLFormulaProcessor processor,XBRLResource resource) {
		super(processor,
				resource,"rsfcntl:is-matched(($#variable),1,#any)"
					    + " and (#op $i in ($#variable) satisfies"
						+ " (("
			+ "namespace-uri(.) eq namespace-uri($i))"
			+ " and"
			+ " (local-name(.) eq local-name($i))"
			+ "))"
		);
	}

	@Override
	public Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.CONCEPT);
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
		return Messages.getString("XBRLMatchConceptFilter.getFilterToolTipType");
	}
	@Override
	protected String getFilterToolTipExtra(){
		return null;
	}
}
