/*
 * Holds a mutable period member that wraps a column period together with the set of raw XBRL
 * periods merged into it. The XBRLPeriod constructor builds the column period from one period and
 * records it through addPeriod. The ColumnPeriod constructor wraps an existing column period and
 * records no raw period. equals, hashCode and toString use only the column period, so members with
 * different raw periods are equal; compareTo orders by start. Visibility lives in the shared
 * MemberVisibilityService, and toPeriod rebuilds an XBRLPeriod for a requested period type and
 * InstantMode.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.gui.interfaces.HasBoySupport;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Representation of a period member (from our code, not from taxonomy)
 * 
 * This class is NOT immutable.
 */
public class PeriodMember implements Member<ColumnPeriod> {
	private static final long serialVersionUID = 8353139079959102856L;

	/**
	 * Null until the first accepted addPeriod call or a getPeriod call; holds the raw periods
	 * merged into this member.
	 */
	private HashSet<XBRLPeriod> periods = null;

	/**
	 * Transient, like hb and dim, so default serialization keeps only periods and domain.
	 */
	private transient ColumnPeriod cp;

	private transient HasBoySupport hb;

	/**
	 * Dimension responsible for the member (if any)
	 */
	private transient Dimension<?> dim;

	private List<Member<?>> domain = null;

	public PeriodMember(XBRLPeriod period, HasBoySupport hb, Dimension<?> dim) {
		super();
		this.hb = hb;
		this.cp = new ColumnPeriod(hb, period);
		this.dim = dim;
		addPeriod(period);
	}

	public PeriodMember(ColumnPeriod cp, Dimension<?> dim) {
		super();
		this.hb = cp.getBoySupport();
		this.cp = cp;
		this.dim = dim;
	}

	/**
	 * This may modify this.cp
	 * 
	 * @param period
	 */
	public void addPeriod(XBRLPeriod period) {
		// The switch always takes case 2, so a period not inside the column period under
		// containsIncl is dropped and the column period stays unchanged.
		while (!cp.containsIncl(period)) {
			int i = 2;
			switch (i) {
			case 0:
				int j = hb.askUserNewEoyMonth();
				hb.setEoyMonth(j);
				cp = new ColumnPeriod(hb, period);
				break;
			case 2:
				return;
			}
		}
		if (periods == null) {
			periods = new HashSet<XBRLPeriod>();
		}
		if (cp.containsIncl(period)) {
			periods.add(period);
		}
	}

	public XBRLPeriod getPeriod() {
		if (periods == null) {
			periods = new HashSet<XBRLPeriod>();
		}
		// Exactly one recorded period is returned; zero or several give null, and
		// PeriodDimension.addMember depends on this.
		if (periods.size() == 1) {
			return periods.iterator().next();
		}
		return null;
	}

	// THIS MUST CLONE.
	private PeriodMember(PeriodMember m) {
		// Shares the column period, dimension and HasBoySupport with the source, but gets its own
		// shallow copy of the raw-period set, so adding periods to the copy leaves the source's
		// set alone.
		super();
		this.cp = m.cp;
		this.dim = m.dim;
		this.periods = (m.periods == null)
				? null
				: (HashSet<XBRLPeriod>) m.periods.clone();
		this.hb = m.hb;
	}

	@Override
	public PeriodMember clone() {
		PeriodMember pmClone = new PeriodMember(this);
		if (domain != null) {
			// The clone gets its own list, though the Member objects in it are shared.
			pmClone.domain = new LinkedList<Member<?>>(domain);
		} else {
			pmClone.domain = null;
		}
		return pmClone;
	}

	/**
	 * @return the cp
	 */
	@Override
	public ColumnPeriod getMember() {
		return cp;
	}

	@Override
	public Collection<Member<?>> getDomain() {
		return domain;
	}

	@Override
	public boolean hasDomain() {
		return domain != null && !domain.isEmpty();
	}

	@Override
	public boolean isUsable() {
		// A period is always usable
		return true;
	}

	/**
	 * @return the string representation
	 */
	@Override
	public String toString() {
		return cp.getStringColumnPeriod();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the column period counts, matching equals.
		result = prime * result + ((cp == null) ? 0 : cp.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PeriodMember))
			return false;
		PeriodMember other = (PeriodMember) obj;
		if (cp == null) {
			if (other.cp != null)
				return false;
		} else if (!cp.equals(other.cp))
			return false;
		return true;
	}

	@Override
	public void addDomain(Collection<Member<?>> domain) {
		if (this.domain == null) {
			this.domain = new LinkedList<Member<?>>();
		}
		// Appends to the list, so adding the same members again duplicates them.
		this.domain.addAll(domain);
	}

	@Override
	public boolean isAbstract() {
		return false;
	}

	@Override
	public boolean isPrimary() {
		return false;
	}

	@Override
	public boolean isVisible() {
		return MemberVisibilityService.getInstance().isVisible(this);
	}

	public void setVisible() {
		setVisible(true);
	}

	@Override
	public void setVisible(boolean bVisible) {
		if (bVisible) {
			MemberVisibilityService.getInstance().setVisible(this);
		} else {
			MemberVisibilityService.getInstance().setHidden(this);
		}
	}

	public void setHidden() {
		setVisible(false);
	}

	/**
	 * @return the dim
	 */
	@Override
	public Dimension<?> getDimension() {
		return dim;
	}

	@Override
	public Dimension<?> setDimension(Dimension<?> dim) {
		Dimension<?> old = this.dim;
		// Returns the previous dimension so a caller can restore it.
		this.dim = dim;
		return old;
	}

	public XBRLPeriod toPeriod(DTSContainer container,
			XBRLItem.PeriodType periodType, HandleDateStep.InstantMode iInstantMode) {
		// For BOP, EOP and EPY with an INSTANT type, builds an instant from the start, the end or
		// the normalized start, each passed through adjust24h. Other types fall through to the
		// checks below.
		if (iInstantMode == HandleDateStep.InstantMode.BOP ||
				iInstantMode == HandleDateStep.InstantMode.EOP ||
				iInstantMode == HandleDateStep.InstantMode.EPY) {
			GregorianCalendar gs = null;
			switch (iInstantMode) {
			case BOP:
				gs = getMember().getStart();
				gs = XBRLPeriod.adjust24h(gs, false);
				break;
			case EOP:
				gs = getMember().getEnd();
				gs = XBRLPeriod.adjust24h(gs, false);
				break;
			case EPY:
				gs = getMember().getStart();
				gs = getMember().normalizeStart(gs, 1);
				gs = XBRLPeriod.adjust24h(gs, false);
				break;
			default:
				break;
			}
			if (XBRLItem.PeriodType.INSTANT.equals(periodType)) {
				return new XBRLPeriod(container, gs, false, false);
			}
		}
		// A DURATION request is always answered from the column period's start and end, never from
		// the raw periods; it gives null if either date is missing.
		if (XBRLItem.PeriodType.DURATION.equals(periodType)) {
			GregorianCalendar gs = getMember().getStart();
			GregorianCalendar ge = getMember().getEnd();
			if (gs == null || ge == null) {
				return null; // it is an instant period
			}
			ge = XBRLPeriod.adjust24h(ge, false);
			return new XBRLPeriod(container, gs, ge, false, false);
		}
		if (periods != null) {
			// The first raw period that fits the requested type wins; HashSet order is
			// unspecified, so with several instants the choice is arbitrary.
			for (XBRLPeriod pi : periods) {
				if (pi.isForever() && XBRLItem.PeriodType.DURATION.equals(periodType)) {
					return new XBRLPeriod(container, true);
				} else if (pi.isInstant() && XBRLItem.PeriodType.INSTANT.equals(periodType)) {
					return new XBRLPeriod(container, pi.getRawDate(0));
				} else if (pi.isDuration() && XBRLItem.PeriodType.DURATION.equals(periodType)) {
					return new XBRLPeriod(container, pi.getRawDate(1), pi.getRawDate(2));
				}
			}
		}
		// If (still) period is a instant, let's bet on using the period's end date
		if (iInstantMode == HandleDateStep.InstantMode.ANY && XBRLItem.PeriodType.INSTANT.equals(periodType)) {
			GregorianCalendar ge = getMember().getEnd();
			ge = XBRLPeriod.adjust24h(ge, false);
			return new XBRLPeriod(container, ge, false, false);
		}
		// Reached for any other combination, such as EPY with a type that is neither INSTANT nor
		// DURATION.
		return null;
	}

	@Override
	public int compareTo(Member<?> o) {
		Object period = o.getMember();
		if (period instanceof ColumnPeriod) {
			// Compares starts only, so members that are unequal by equals can compare as 0; a
			// member whose value is not a ColumnPeriod also gives 0.
			return ColumnPeriod.COLUMN_PERIOD_START_COMPARATOR.compare(
					cp,
					(ColumnPeriod) period);

		}
		return 0;
	}

	@Override
	public boolean isTotal() {
		return false;
	}

	@Override
	public boolean isNet() {
		return false;
	}

	@Override
	public boolean isNegated() {
		return false;
	}
}
