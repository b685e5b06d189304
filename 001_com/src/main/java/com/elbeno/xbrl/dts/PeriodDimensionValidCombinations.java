/*
 * Holds a period dimension whose members wrap ValidCombinationsFilter.PeriodCombination values.
 * Each combination may carry an instant part, a duration part, or both. Members are kept in
 * insertion order in a LinkedList, mirrored by a HashSet used for presence checks. addMember binds
 * the given member itself, not a copy, to this dimension. factMatches chooses which part of a
 * combination to test from the fact's period kind and the InstantMode found in the opaque
 * argument. The name is the fixed constant periodDimensionCombined, and equality and hashing go by
 * it.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTFactWithVirtualDimensions;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.xml.namespace.QName;

public class PeriodDimensionValidCombinations implements Dimension<ValidCombinationsFilter.PeriodCombination> {
	/**
	 * When false, addMember rejects a member equal, by equals and hashCode, to one already held.
	 */
	private boolean bAllowDuplicates;

	/**
	 * List of combined periods
	 */
	private Collection<Member<?>> vMembers = new LinkedList<Member<?>>();
	/**
	 * Gives constant-time presence checks instead of scanning the list.
	 */
	private HashSet<Object> hsMembers = new HashSet<Object>();

	public PeriodDimensionValidCombinations() {
		setAllowDuplicates(false);
	}

	@Override
	public QName getName() {
		return periodDimensionCombined;
	}

	@Override
	public String getDimensionName() {
		return Messages.getString("PeriodDimension.ValidCombination");
	}

	@Override
	public int compareTo(Dimension<?> o) {
		return XMLTools.jClarkNoPrefix(getName())
				.compareTo(XMLTools.jClarkNoPrefix(o.getName()));
	}

	@Override
	public void setAllowDuplicates(boolean bAllowDuplicates) {
		this.bAllowDuplicates = bAllowDuplicates;
	}

	@Override
	public boolean addMember(Member<?> m) {
		// Unlike PeriodDimension, nothing is cloned: setDimension changes the caller's own member.
		if (!bAllowDuplicates && hsMembers.contains(m)) {
			return false;
		} else {
			m.setDimension(this);
			vMembers.add(m);
			hsMembers.add(m);
			return true;
		}
	}

	@Override
	public boolean delMember(Member<?> m) {
		// Deleting one copy of a duplicated member keeps it in the set while other copies remain
		// in the list, so later deletes remove those copies too.
		if (!hsMembers.contains(m)) {
			return false;
		} else {
			// LinkedList.remove drops only the first equal element, hence the re-check before the
			// set entry goes.
			vMembers.remove(m);
			if (!vMembers.contains(m)) {
				hsMembers.remove(m);
			}
			return true;
		}
	}

	@Override
	public boolean bHasFixedName() {
		return true;
	}

	@Override
	public int getSuggestedInitialPosition(QName sLabel) {
		return 1;
	}

	@Override
	public Collection<Member<?>> getMembers() {
		return vMembers;
	}

	@Override
	public Collection<Member<?>> getDomain() {
		return vMembers;
	}

	@Override
	public boolean isTree() {
		return false;
	}

	@Override
	public boolean isXDTDimension() {
		return false;
	}

	@Override
	public XDTDimension getDimension() {
		return null;
	}

	@Override
	public boolean isPrimary() {
		return false;
	}

	@Override
	public Member<?> findMember(Member<?> mMember) {
		return getMembers().contains(mMember)
				? mMember
				: null;
	}

	@Override
	public boolean factMatches(XDTFactWithVirtualDimensions fact, Member<?> memberPost,
			Set<QName> memberPre, Object opaque) {
		if (!(memberPost instanceof ValidCombinationMember)) {
			return false;
		}

		HandleDateStep.InstantMode iInstantMode = HandleDateStep.InstantMode.ANY;
		// Here opaque must be a Collection, not just an Iterable; the last InstantMode found wins,
		// and the default is ANY.
		if (opaque instanceof Collection<?>) {
			for (Object o : (Collection<?>) opaque) {
				if (o instanceof HandleDateStep.InstantMode) {
					iInstantMode = (HandleDateStep.InstantMode) o;
				}
			}
		}

		XBRLPeriod periodFact = fact.getFact().getContext().getPeriod();
		ValidCombinationsFilter.PeriodCombination cp = (ValidCombinationsFilter.PeriodCombination) memberPost.getMember();
		if (periodFact.isInstant()) {
			ColumnPeriod cpPart;
			switch (iInstantMode) {
			// BOP and EOP need a duration part that starts, or ends, on the fact's instant date; a
			// combination with no duration part fails.
			case BOP:
				cpPart = cp.getDurationPart();
				return cpPart != null
						&&
						cpPart.isStart(periodFact
								.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT));
			case EOP:
				cpPart = cp.getDurationPart();
				return cpPart != null
						&&
						cpPart.isEnd(periodFact
								.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT));
			default:
				// ANY, EPY and any other mode prefer the instant part, fall back to the duration
				// part, and test the fact period with containsExcl.
				cpPart = cp.getInstantPart();
				if (cpPart == null) {
					cpPart = cp.getDurationPart();
				}
				return cpPart != null
						&&
						cpPart.containsExcl(periodFact);
			}
		} else if (periodFact.isDuration()) {
			// A duration fact must equal the duration part, as judged by ColumnPeriod.equals.
			ColumnPeriod cpPart = cp.getDurationPart();
			return cpPart != null
					&&
					cpPart.equals(periodFact);
		}
		// Any other kind of fact period never matches.
		return false;
	}

	@Override
	public boolean factMatches(XDTFactWithVirtualDimensions fact,
			Member<?> memberPost,
			Object opaque) {
		return factMatches(fact, memberPost, null, opaque);
	}

	@Override
	public Member<?> getDefault() {
		return null;
	}

	@Override
	public DimensionType getType() {
		return DimensionType.PERIOD;
	}

	@Override
	public Member<?> getMemberFromString(String sMember) {
		for (Member<?> m : getMembers()) {
			if (m.toString().equals(sMember)) {
				return m;
			}
		}
		return null;
	}

	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}

		if (obj instanceof Dimension<?>) {
			return this.getName().equals(((Dimension<?>) obj).getName());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}
}
