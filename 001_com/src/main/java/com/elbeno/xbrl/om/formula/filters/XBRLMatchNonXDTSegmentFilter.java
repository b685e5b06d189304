/*
 * Mirrors the scenario match filter, but works on the non-dimensional segment remainder returned
 * by fact-segment-remainder. Both remainders empty gives true. One empty, or a difference in node
 * count, gives false. Otherwise nodes at the same position must correspond, and matchAny picks
 * some or every across the variable's items.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;

import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;

public class XBRLMatchNonXDTSegmentFilter extends XBRLMatchAbstractFilter {
	private static final long serialVersionUID = -6191023101338240801L;
	public static final QName resourceName = new QName("http://xbrl.org/2008/filter/match","matchNonXDTSegment","mf");


	/**
	 * Nodes are aligned by finding each one's index with "is" in for-loops. Misaligned pairs
	 * return () and drop out, so with [A,B] against [C,D] only A~C and B~D are compared. "not
	 * (false() = ...)" passes unless some aligned pair fails. The inner "every $i" shadows the
	 * outer fact variable $i with a position number.
	 */
	public XBRLMatchNonXDTSegmentFilter(XBRLFormulaProcessor processor, XBRLResource resource) {
		super(processor,
				resource,
				"rsfcntl:is-matched(($#variable),128,#any)"
				+ " and"
				+ " (#op $i in ($#variable)"
					+ " satisfies ("
					+ "rsfcntl" + ":is-fact($i) and (if (empty((_rs__xfi:fact-segment-remainder(.),_rs__xfi:fact-segment-remainder($i)))) then true() "
					+ "else if (empty(_rs__xfi:fact-segment-remainder(.)) "
					+ "or empty(_rs__xfi:fact-segment-remainder($i))) then false() "
					+ "else if (count(_rs__xfi:fact-segment-remainder(.)) ne count(_rs__xfi:fact-segment-remainder($i))) then false() "
					+ "else (not (false() = (for $remainder-a in _rs__xfi:fact-segment-remainder(.), $remainder-b in _rs__xfi:fact-segment-remainder($i) "
					+ "return if ((for $nodeNumber1 in 1 to count(_rs__xfi:fact-segment-remainder(.)) "
					+ "return if (_rs__xfi:fact-segment-remainder(.)[$nodeNumber1] is $remainder-a) then $nodeNumber1 else () ) "
					+ "ne (for $nodeNumber2 in 1 to count(_rs__xfi:fact-segment-remainder($i)) "
					+ "return if (_rs__xfi:fact-segment-remainder($i)[$nodeNumber2] is $remainder-b) then $nodeNumber2 else () )) "
					+ "then () else ((count($remainder-a) eq count($remainder-b)) "
					+ "and (every $i in 1 to count($remainder-a) "
					+ "satisfies _rs__xfi:nodes-correspond($remainder-a[$i],$remainder-b[$i]) ) ) )"
					+ ")))))"
		);
	}

	@Override
	public Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.NONXDTSEGMENT);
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
		return Messages.getString("XBRLMatchNonXDTSegmentFilter.getFilterToolTipType");
	}
	@Override
	protected String getFilterToolTipExtra(){
		return null;
	}
}
