/*
 * Wraps a period combination, made of an optional duration part and an optional instant part, as a
 * member of a dimension. Its kind flags are fixed: it is never abstract, primary, total, net or
 * negated, and it is always usable. Visibility is not stored here but read from and written to the
 * shared MemberVisibilityService instance. Members sort by the period-start comparator.
 */
package com.elbeno.xbrl.dts;

import java.util.Collection;
import java.util.Vector;

/**
 * This class implements Member to be used in valid period combinations dimensions.
 */
public class ValidCombinationMember implements Member<ValidCombinationsFilter.PeriodCombination> {
	private static final long serialVersionUID = -238268044032204974L;
	private ValidCombinationsFilter.PeriodCombination vc;
	/**
	 * Stays null until addDomain is called; hasDomain treats null and empty alike.
	 */
	private Vector<Member<?>> domain = null;
	private Dimension<?> dim;
	
	public ValidCombinationMember(ValidCombinationsFilter.PeriodCombination vc, Dimension<?> dim) {
		super();
		this.vc = vc;
		this.dim = dim;
	}
	
	@Override
	public ValidCombinationMember clone() {
		// The copy shares the same combination and dimension objects, but gets its own domain list
		// holding a clone of each child.
		ValidCombinationMember result = new ValidCombinationMember(vc, dim);
		if (domain != null) {
			result.domain = new Vector<Member<?>>(domain.size());
			for (Member<?> m : domain) result.domain.add(m.clone());
		} else result.domain = null;
		return result;
	}

	public ValidCombinationsFilter.PeriodCombination getMember() {
		return vc;
	}

	public boolean hasDomain() {
		return (domain != null && domain.size() > 0);
	}

	public Collection<Member<?>> getDomain() {
		return domain;
	}

	public void addDomain(Collection<Member<?>> d) {
		// The list is created on the first call, sized to that batch; later calls append, and
		// duplicates are kept.
		if (domain == null) domain = new Vector<Member<?>>(d.size());
		domain.addAll(d);
	}

	public boolean isAbstract() {
		return false;
	}

	public boolean isPrimary() {
		return false;
	}

	public boolean isUsable() {
		return true;
	}

	public Dimension<?> getDimension() {
		return dim;
	}
	
	public Dimension<?> setDimension(Dimension<?> nd) {
		final Dimension<?> result = dim;
		dim = nd;
		return result;
	}
	
	public int compareTo(Member<?> o) {
		Object e = o.getMember();
		if (e instanceof ValidCombinationsFilter.PeriodCombination) {
			return ValidCombinationsFilter.PeriodCombination.PERIOD_START_COMPARATOR.compare(vc, 
					(ValidCombinationsFilter.PeriodCombination) e);
		} else return 0;
	}

	public boolean isVisible() {
		return MemberVisibilityService.getInstance().isVisible(this);
	}
	
	public void setVisible(boolean newVisibility) {
		if (newVisibility) MemberVisibilityService.getInstance().setVisible(this);
		else MemberVisibilityService.getInstance().setHidden(this);
	}

	public boolean isTotal() {
		return false;
	}

	public boolean isNet() {
		return false;
	}

	public boolean isNegated() {
		return false;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		ColumnPeriod duration = vc.getDurationPart();
		ColumnPeriod instant = vc.getInstantPart();
		// With both parts set, the result is the duration string, then " => ", then the instant
		// string; with only one part set, it is that part alone; with neither, it is empty.
		if (duration != null) sb.append(duration.getStringColumnPeriod());
		if (instant != null) { 
			if (duration != null) sb.append(" => ");
			sb.append(instant.getStringColumnPeriod());
		}
		return sb.toString();
	}
}
