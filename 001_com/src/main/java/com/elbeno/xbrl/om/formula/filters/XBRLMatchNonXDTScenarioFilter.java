/*
 * Compares the non-dimensional scenario remainder of the candidate fact with that of each item of
 * the variable. Both empty gives true, and one empty or a difference in count gives false.
 * Otherwise the remainders are paired by position, and each pair must correspond node by node. The
 * quantifier from #op decides whether one item or all items must pass.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;

import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;

public class XBRLMatchNonXDTScenarioFilter extends XBRLMatchAbstractFilter {
	private static final long serialVersionUID = -6144284250597680142L;
	public static final QName resourceName = new QName("http://xbrl.org/2008/filter/match","matchNonXDTScenario","mf");

	
	/**
	 * The for-loop takes every pair of remainder nodes and finds each node's position with "is".
	 * Pairs at different positions return (), and aligned pairs return a boolean. The test fails
	 * only if some aligned pair gives false. For example, with [A,B] against [C,D], only A~C and
	 * B~D are checked. Inside, "every $i" rebinds $i to an integer index, hiding the outer fact
	 * variable.
	 */
	public XBRLMatchNonXDTScenarioFilter( XBRLFormulaProcessor processor, XBRLResource resource) {
		super(processor,
				resource,
				"rsfcntl:is-matched(($#variable),512,#any)"
				+ " and"
				+ " (#op $i in ($#variable)"
					+ " satisfies ("
					+ "rsfcntl" + ":is-fact($i) and (if (empty((_rs__xfi:fact-scenario-remainder(.),_rs__xfi:fact-scenario-remainder($i)))) then true() "
					+ "else if (empty(_rs__xfi:fact-scenario-remainder(.)) "
					+ "or empty(_rs__xfi:fact-scenario-remainder($i))) then false() "
					+ "else if (count(_rs__xfi:fact-scenario-remainder(.)) ne count(_rs__xfi:fact-scenario-remainder($i))) then false() "
					+ "else (not (false() = (for $remainder-a in _rs__xfi:fact-scenario-remainder(.), $remainder-b in _rs__xfi:fact-scenario-remainder($i) "
					+ "return if ((for $nodeNumber1 in 1 to count(_rs__xfi:fact-scenario-remainder(.)) "
					+ "return if (_rs__xfi:fact-scenario-remainder(.)[$nodeNumber1] is $remainder-a) then $nodeNumber1 else () ) "
					+ "ne (for $nodeNumber2 in 1 to count(_rs__xfi:fact-scenario-remainder($i)) "
					+ "return if (_rs__xfi:fact-scenario-remainder($i)[$nodeNumber2] is $remainder-b) then $nodeNumber2 else () )) "
					+ "then () else ((count($remainder-a) eq count($remainder-b)) "
					+ "and (every $i in 1 to count($remainder-a) "
					+ "satisfies _rs__xfi:nodes-correspond($remainder-a[$i],$remainder-b[$i]) ) ) )"
					+ ")))))"
		);
	}

	@Override
	public Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.NONXDTSCENARIO);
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
		return Messages.getString("XBRLMatchNonXDTScenarioFilter.getFilterToolTipType");
	}
	@Override
	protected String getFilterToolTipExtra(){
		return null;
	}
}
