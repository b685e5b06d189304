/*
 * Keeps an application-built dimension whose members are periods. Members are held in a lazily
 * created TreeSet ordered by an ascending PeriodComparator, next to a HashSet of their string
 * forms that is used for duplicate checks. addMember stores a clone of each incoming member, bound
 * to this dimension. When duplicates are barred, a repeated member is not added; its period is
 * merged into existing members instead. factMatches tests a fact's context period against a
 * member's column period, using an InstantMode taken from the opaque argument. getName is left to
 * subclasses, and equality and hashing go by that name.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.gui.interfaces.HasBoySupport;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTFactWithVirtualDimensions;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

/**
 * Representation of a period dimension (from application, not from taxonomy)
 */
public abstract class PeriodDimension implements
		Dimension<ColumnPeriod> {
	/**
	 * When false, addMember rejects a member whose toString form is already in hsPeriods.
	 */
	private boolean bAllowsDuplicates;

	/**
	 * Built by getVMembers with the comparator, so the constructor must set the comparator before
	 * any member access; clear() sets this back to null, and the next access builds an empty set.
	 */
	protected TreeSet<Member<?>> vMembers = null;
	/**
	 * String forms of the members already added
	 */
	private HashSet<String> hsPeriods = new HashSet<String>();
	private Comparator<? super Member<?>> comparator;
	private HasBoySupport hb;

	public PeriodDimension(HasBoySupport hb) {
		this.setAllowDuplicates(false);
		comparator = new PeriodComparator(
				PeriodComparator.PeriodComparatorType.ASCENDING);
		this.hb = hb;
	}

	private TreeSet<Member<?>> getVMembers() {
		if (vMembers == null) {
			vMembers = new TreeSet<Member<?>>(getComparator());
		}
		return vMembers;
	}

	/*
	 * A duplicate member is not added; its period is handed to the existing
	 * members that contain it
	 */
	@Override
	public boolean addMember(Member<?> member) {
		// The clone is bound to this dimension so the caller's member keeps its own dimension.
		// Duplicates are found by string form, not by equals or by the TreeSet comparator.
		Member newMember;
		newMember = member.clone();
		newMember.setDimension(this);
		if (!bAllowsDuplicates && hsPeriods.contains(newMember.toString())) {
			// The merge only happens when the clone holds exactly one raw period, because
			// getPeriod returns null otherwise. That period goes to every existing PeriodMember
			// whose column period contains it under containsExcl.
			for (Member o : getVMembers()) {
				if ((o instanceof PeriodMember)
						&& (newMember instanceof PeriodMember)) {
					XBRLPeriod loPeriod = ((PeriodMember) newMember).getPeriod();
					if (loPeriod != null &&
							((PeriodMember) o).getMember().containsExcl(loPeriod)) {
						((PeriodMember) o).addPeriod(loPeriod);
					}
				}
			}
			// Returns false even when the period was merged into existing members.
			return false;
		}
		getVMembers().add(newMember);
		hsPeriods.add(newMember.toString());
		return true;
	}

	@Override
	public boolean delMember(Member<?> member) {
		// Presence is checked by string form, but TreeSet.remove finds the element through the
		// comparator.
		if (!hsPeriods.contains(member.toString())) {
			return false;
		}
		getVMembers().remove(member);
		hsPeriods.remove(member.toString());
		return true;
	}

	/**
	 * @return the comparator
	 */
	private Comparator<? super Member<?>> getComparator() {
		return comparator;
	}

	/**
	 * @param bAllowsDuplicates
	 *            the bAllowsDuplicates to set
	 */
	@Override
	public void setAllowDuplicates(boolean bAllowsDuplicates) {
		this.bAllowsDuplicates = bAllowsDuplicates;
	}

	@Override
	public boolean bHasFixedName() {
		return true;
	}

	@Override
	public int getSuggestedInitialPosition(QName label) {
		return 1;
	}

	@Override
	public Collection<Member<?>> getMembers() {
		return getVMembers();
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

	/**
	 * @return the domain
	 */
	@Override
	public Collection<Member<?>> getDomain() {
		return getVMembers();
	}

	@Override
	public boolean isPrimary() {
		return false;
	}

	@Override
	public boolean factMatches(XDTFactWithVirtualDimensions fact,
			Member<?> memberPost,
			Set<QName> vMembersPre,
			Object opaque) {
		if (!(memberPost instanceof PeriodMember)) {
			return false;
		}

		XBRLPeriod periodFact = fact.getFact().getContext().getPeriod();
		ColumnPeriod period = (ColumnPeriod) memberPost.getMember();

		// Takes the last InstantMode found in an Iterable opaque; a null or non-Iterable opaque
		// leaves ANY.
		HandleDateStep.InstantMode iInstantMode = HandleDateStep.InstantMode.ANY;
		if (opaque instanceof Iterable<?>) {
			for (Object o : (Iterable<?>) opaque) {
				if (o instanceof HandleDateStep.InstantMode) {
					iInstantMode = (HandleDateStep.InstantMode) o;
				}
			}
		}
		boolean bPeriodMatches = true;
		boolean bPlaceholderMatches = true; // TODO Handle placeholder
		boolean bMatchesTimeline = true;
		// Only duration facts must equal the member's period, rebuilt as a ColumnPeriod; for other
		// facts bPeriodMatches stays true.
		if (periodFact.isDuration()) {
			bPeriodMatches = new ColumnPeriod(hb, periodFact).equals(period);
		}
		if (bPeriodMatches && periodFact.isInstant()) {
			switch (iInstantMode) {
			// The normalized fact date must lie in the member's period, and the member itself must
			// be an instant.
			case ANY:
				bMatchesTimeline = period.containsDate(period
						.normalizeDate(periodFact.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT)))
						&&
						period.isInstant();
				break;
			case BOP:
				// The test is the same whether or not the member is an instant: its normalized
				// start must equal the fact's normalized instant date.
				bMatchesTimeline = (
						(!period.isInstant() &&
								period.normalizeDate(period.getStart())
										.equals(period
												.normalizeDate(periodFact.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT)))) ||
								(period.isInstant() &&
										period
												.normalizeDate(period.getStart())
												.equals(period
														.normalizeDate(periodFact
																.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT))))
						);
				break;
			case EOP:
				// As with BOP, but using the member's normalized end.
				bMatchesTimeline = (
						(!period.isInstant() &&
								period.normalizeDate(period.getEnd())
										.equals(period
												.normalizeDate(periodFact.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT)))) ||
								(period.isInstant() &&
										period
												.normalizeDate(period.getEnd())
												.equals(period
														.normalizeDate(periodFact
																.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT))))
						);
				break;
			case EPY:
				// Check that the period's normalized start is the fact's date
				bMatchesTimeline = (
						period
								.normalizeStart(period.getStart(), 1)
								.equals(period
										.normalizeDate(periodFact.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT)))
						);
				break;
			default:
				break;
			}
		}

		// A fact period that is neither a duration nor an instant leaves all three flags true, so
		// it matches.
		return bPeriodMatches & bPlaceholderMatches & bMatchesTimeline;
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

	public void clear() {
		// The string set is also emptied, so strings that were rejected earlier can be added
		// again.
		if (vMembers != null) {
			vMembers.clear();
			vMembers = null;
		}
		hsPeriods.clear();
	}

	@Override
	public Member<?> findMember(Member<?> mMember) {
		// TreeSet.contains goes by the comparator, and the argument is returned rather than the
		// stored element.
		return getMembers().contains(mMember)
				? mMember
				: null;
	}

	@Override
	public DimensionType getType() {
		return DimensionType.PERIOD;
	}

	@Override
	public int compareTo(Dimension<?> o) {
		return XMLTools.jClarkNoPrefix(getName())
				.compareTo(XMLTools.jClarkNoPrefix(o.getName()));
	}

	@Override
	public Member<?> getMemberFromString(String sMember) {
		// Linear scan in sorted order; the first member whose string form matches wins.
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

	/** Period dimensions have fixed names, so two are equal when their names are. */
	@Override
	public boolean equals(Object that) {
		// Any Dimension with an equal name is equal to this one, whatever its class; hashCode uses
		// the same name.
		if (this == that)
			return true;
		if (that instanceof Dimension) {
			return getName().equals(((Dimension<?>) that).getName());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}
}
