/*
 * Records which period pairs and which dimension/member pairs are excluded when a table is filled,
 * keyed by role type, view mode code and item code. Each lookup reads an in-memory map first and,
 * on a miss, asks the ValidCombinationDatabase singleton, caching any non-null answer. Each add or
 * remove changes the map and then the database in the same call. Dimension/member exclusions live
 * in three maps chosen by a table layout code, while period exclusions use one map. The static
 * migration helper parses a stored text form and writes straight to the database without touching
 * any instance.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.xml.namespace.QName;

/**
 * Helper class to determine, which combination of Periods are excluded from XBRL-Table-filling.
 */
public class ValidCombinationsFilter {
	/**
	 * Cache of excluded period pairs; a key is present only after an add, or after the database
	 * returned a non-null set for it.
	 */
	private HashMap<CombinationKey, Set<PeriodCombination>> dataExcluded;
	/**
	 * Dimension/member exclusions for table layout code 2; code 1 uses the Z map and any other
	 * code the Y map.
	 */
	private HashMap<CombinationKey, Set<DimMemberCombination>> dataExcludedXTblLayout;
	private HashMap<CombinationKey, Set<DimMemberCombination>> dataExcludedYTblLayout;
	/**
	 * Layout code 1 map; the code-to-map routing is repeated in add, remove and lookup, so a new
	 * code must be handled in all three.
	 */
	private HashMap<CombinationKey, Set<DimMemberCombination>> dataExcludedZTblLayout;

	public ValidCombinationsFilter(){
		dataExcluded = new HashMap<CombinationKey, Set<PeriodCombination>>();
		dataExcludedXTblLayout = new HashMap<CombinationKey, Set<DimMemberCombination>>();
		dataExcludedYTblLayout = new HashMap<CombinationKey, Set<DimMemberCombination>>();
		dataExcludedZTblLayout = new HashMap<CombinationKey, Set<DimMemberCombination>>();
	}
	
	/**
	 * Picks the instant and duration members out of a row's members and delegates to the
	 * five-argument check. A later instant member overwrites an earlier one until a duration has
	 * also been seen, at which point the loop stops; a missing kind stays null.
	 */
	public boolean isExcludedPeriod(List<Member<?>> members, XBRLRoleType xbrlRoleType, int viewModeCode, String itemCode) {
		ColumnPeriod instant = null;
		ColumnPeriod duration = null;
		for (Member<?> member : members) {
			// Only PeriodMember instances reach the casts below; period members with other
			// dimension names are ignored.
			if (!(member instanceof PeriodMember)) {
				continue;
			}
			QName dimName = member.getDimension().getName();
			if (PeriodDimension.periodDimensionInstant.equals(dimName)) {
				instant = ((PeriodMember) member).getMember();
				if (duration != null) {
					break;
				}
			} else if (PeriodDimension.periodDimensionDuration.equals(dimName)) {
				duration = ((PeriodMember) member).getMember();
				if (instant != null) {
					break;
				}
			}
		}
		return isExcludedPeriod(instant, duration, xbrlRoleType, viewModeCode, itemCode);
	}

	/**
	 *
	 * @param instant the instant period
	 * @param duration the duration period
	 * @param xbrlRoleType
	 * @param viewModeCode
	 * @param itemCode
	 * @return true if the combination of instant and duration periods is supposed to be excluded
	 */
	public boolean isExcludedPeriod(ColumnPeriod instant, ColumnPeriod duration, XBRLRoleType xbrlRoleType,
			int viewModeCode, String itemCode) {
		// in this case there is no sense to export the data
		boolean excluded = false;
		// Default rule: with both parts present, the pair is excluded unless the duration reports
		// that it ends at the instant's end. With either part null, the default is not excluded.
		if (instant != null && duration != null) {
			if (duration.isEnd(instant.getEnd())) {
				excluded = false;
			} else {
				excluded = true;
			}
		}
		// further checking:
		Set<PeriodCombination> dataExcluded = getExcludedPeriods(xbrlRoleType, viewModeCode, itemCode);
		// A stored set for the key replaces the default result entirely: a pair listed there is
		// excluded even if the ends match, and a pair not listed is kept even if they differ.
		if (dataExcluded != null) {
			// The constructor takes the duration first and the instant second; equality compares
			// both parts, so a null part must be null on both sides.
			PeriodCombination periodCombi = new PeriodCombination(duration, instant);
			excluded = dataExcluded.contains(periodCombi);
		}
		return excluded;
	}

	/**
	 * Creates the set on first use so later calls for the same key add to it, then writes the
	 * single pair to the database.
	 */
	public void addExcludedPeriod(PeriodCombination periodCombi, XBRLRoleType xbrlRoleType, int viewModeCode,
			String itemCode) {
		// Goes through getExcludedPeriods so an existing database set is loaded and extended
		// rather than shadowed by a new empty set.
		Set<PeriodCombination> dataExcluded = getExcludedPeriods(xbrlRoleType, viewModeCode, itemCode);
		if (dataExcluded == null) {
			dataExcluded = new HashSet<PeriodCombination>();
			// we put a new one into the data structure
			CombinationKey key = new CombinationKey(xbrlRoleType, viewModeCode, itemCode);
			this.dataExcluded.put(key, dataExcluded);
		}
		// we add the PeriodCombination to the inner dataStructure
		dataExcluded.add(periodCombi);
		ValidCombinationDatabase.getInstance().addExcludedPeriod(xbrlRoleType.getRoleAndArcroleURI(), viewModeCode,
				itemCode, periodCombi);
	}

	/**
	 * Drops the cached set for the key, so the next lookup goes to the database, which is told in
	 * this same call to remove its entries too.
	 */
	public void removeAllExcludedPeriods(XBRLRoleType xbrlRoleType, int viewModeCode, String itemCode) {
		CombinationKey key = new CombinationKey(xbrlRoleType, viewModeCode, itemCode);
		// remove it!
		this.dataExcluded.remove(key);
		ValidCombinationDatabase.getInstance().removeAllExcludedPeriods(xbrlRoleType.getRoleAndArcroleURI(),
				viewModeCode, itemCode);
	}

	/**
	 * Cache-then-database lookup; a null database answer is not cached, so keys without data reach
	 * the database on every call.
	 */
	private Set<PeriodCombination> getExcludedPeriods(XBRLRoleType xbrlRoleType, int viewModeCode, String itemCode) {
		CombinationKey key = new CombinationKey(xbrlRoleType, viewModeCode, itemCode);
		Set<PeriodCombination> dataExcluded = this.dataExcluded.get(key);
		if (dataExcluded == null) {
			dataExcluded = ValidCombinationDatabase.getInstance().getExcludedPeriods(xbrlRoleType.getRoleAndArcroleURI(),
				viewModeCode, itemCode);
			if (dataExcluded != null) {
				this.dataExcluded.put(key, dataExcluded);
			}
		}
		return dataExcluded;
	}

	/**
	 * Splits on ';' and parses each piece with PeriodCombination(String); empty input or input of
	 * only separators yields null, not an empty set, which migratePropertyToDatabase treats as
	 * nothing to write.
	 */
	private static Set<PeriodCombination> readExcludedPeriodsFromString(String str) {
		StringTokenizer token = new StringTokenizer(str, ";");
		Set<PeriodCombination> ret = new HashSet<PeriodCombination>();
		while (token.hasMoreTokens()) {
			String part = token.nextToken();
			PeriodCombination periodcombi = new PeriodCombination(part);
			ret.add(periodcombi);
		}
		return ret.isEmpty() ? null : ret;
	}

	/**
	 * Prepares a list of period combinations.
	 *
	 * @param periodEnds           all ends of instant periods in the table.
	 * @param periodStartsEnds     of all starts of duration periods in the table
	 * @param xbrlRoleType         the current role
	 * @param viewModeCode         the current view mode code
	 * @param itemCode             the item code of the table
	 * @return a list of {@link PeriodCombination}
	 */
	public Set<PeriodCombination> prepareExcludedPeriods(Set<ColumnPeriod> periodEnds, Set<ColumnPeriod> periodStartsEnds, XBRLRoleType xbrlRoleType, int viewModeCode, String itemCode) {
		// Null inputs become empty sets so the three branches below can test emptiness alone.
		if (periodEnds == null) {
			periodEnds = new TreeSet<ColumnPeriod>();
		}
		if (periodStartsEnds == null) {
			periodStartsEnds = new TreeSet<ColumnPeriod>();
		}
		
		// Insertion order follows the iteration order of the inputs, which for TreeSet inputs is
		// their sorted order.
		Set<PeriodCombination> ret = new LinkedHashSet<PeriodCombination>();
		
		// Both kinds present: every duration is paired with every instant, e.g. two durations and
		// three instants give six checks.
		if (!periodStartsEnds.isEmpty() && !periodEnds.isEmpty()) {
			for (ColumnPeriod startsEnd : periodStartsEnds) {
				
				for (ColumnPeriod end : periodEnds) {
					if (isExcludedPeriod(end, startsEnd, xbrlRoleType, viewModeCode, itemCode)) {
						PeriodCombination periodcombi = new PeriodCombination(startsEnd, end);
						ret.add(periodcombi);
					}
				}
			}
		}
		
		// Only instants: each is checked with a null duration, so only a stored set can mark it
		// excluded.
		if (periodStartsEnds.isEmpty() && !periodEnds.isEmpty()) {
			for (ColumnPeriod end : periodEnds) {
				if (isExcludedPeriod(end, null, xbrlRoleType, viewModeCode, itemCode)) {
					PeriodCombination periodcombi = new PeriodCombination(null, end);
					ret.add(periodcombi);
				}
			}
		} 
		
		// Only durations, handled the same way; when both inputs are empty no branch runs and the
		// result is empty.
		if (!periodStartsEnds.isEmpty() && periodEnds.isEmpty()) {
			for (ColumnPeriod startsEnd : periodStartsEnds) {
				if (isExcludedPeriod(null, startsEnd, xbrlRoleType, viewModeCode, itemCode)) {
					PeriodCombination periodcombi = new PeriodCombination(startsEnd, null);
					ret.add(periodcombi);
				}
			}
		}

		return ret;
	}

	/**
	 * Intended for migration purpose.
	 *
	 * @param roleArcroleViewModeItemCode role and arcrole int view mode combined with $$$
	 * @param excludedPeriods excluded periods separate with ;
	 */
	public static void migratePropertyToDatabase(String roleArcroleViewModeItemCode, String excludedPeriods) {
		// The role and code are parsed even when there is nothing to write, so a malformed key
		// throws regardless of the periods.
		Set<PeriodCombination> dataExcluded = readExcludedPeriodsFromString(excludedPeriods);
		String role = getRole(roleArcroleViewModeItemCode);
		int code = getCode(roleArcroleViewModeItemCode);
		if (dataExcluded == null) {
			return;
		}
		for (PeriodCombination periodCombi : dataExcluded) {
			// The item code is passed as null, so migrated entries carry no item code.
			ValidCombinationDatabase.getInstance().addExcludedPeriod(role, code, null, periodCombi);
		}
	}

	/**
	 * Takes the text after the last "$$$": for "a$$$b$$$3" that is "3", giving 3; a non-numeric
	 * tail throws NumberFormatException.
	 */
	private static int getCode(String roleArcroleViewModeItemCode) {
		return Integer.parseInt(
				roleArcroleViewModeItemCode.substring(roleArcroleViewModeItemCode.lastIndexOf("$$$") + "$$$".length()));
	}

	/**
	 * Takes the text between the first and last "$$$": for "a$$$b$$$3" that is "b"; with only one
	 * "$$$" the start index passes the end index and substring throws.
	 */
	private static String getRole(String roleArcroleViewModeItemCode) {
		return roleArcroleViewModeItemCode.substring(roleArcroleViewModeItemCode.indexOf("$$$") + "$$$".length(),
				roleArcroleViewModeItemCode.lastIndexOf("$$$"));
	}

	// table layout: 1 selects the Z table, 2 the X table, anything else the Y table
	public void addExcludedDimMember(XBRLRoleType xbrlRoleType, int viewModeCode, String itemCode, int tableLayout,
			String dimensionURI, String memberURI) {
		// Same cache-then-database lookup as for periods, so a set loaded from the database is
		// extended in place.
		Set<DimMemberCombination> dataExcluded = getExcludedDimMembers(xbrlRoleType, viewModeCode, itemCode, tableLayout);
		if (dataExcluded == null) {
			dataExcluded = new HashSet<DimMemberCombination>();
			// we put a new one into the data structure
			CombinationKey key = new CombinationKey(xbrlRoleType, viewModeCode, itemCode);
			if (tableLayout == 1) {
				this.dataExcludedZTblLayout.put(key, dataExcluded);
			} else if (tableLayout == 2) {
				this.dataExcludedXTblLayout.put(key, dataExcluded);
			} else {
				this.dataExcludedYTblLayout.put(key, dataExcluded);
			}
		}
		// we add the DimMemberCombination to the inner dataStructure
		dataExcluded.add(new DimMemberCombination(dimensionURI, memberURI));
		// The database call runs even when the pair was already in the set.
		ValidCombinationDatabase.getInstance().addExcludedDimMember(xbrlRoleType.getRoleAndArcroleURI(), viewModeCode,
				itemCode, tableLayout, dimensionURI, memberURI);
	}

	public void removeAllExcludedDimMembers(XBRLRoleType xbrlRoleType, int viewModeCode, String itemCode,
			int tableLayout) {
		CombinationKey key = new CombinationKey(xbrlRoleType, viewModeCode, itemCode);
		// remove it!
		Set<DimMemberCombination> dataExcluded;
		if (tableLayout == 1) {
			dataExcluded = this.dataExcludedZTblLayout.get(key);
		} else if (tableLayout == 2) {
			dataExcluded = this.dataExcludedXTblLayout.get(key);
		} else {
			dataExcluded = this.dataExcludedYTblLayout.get(key);
		}
		// Clearing empties the set object itself, so any other reference to that same instance
		// also sees it empty.
		if (dataExcluded != null) {
			dataExcluded.clear();
		}
		if (tableLayout == 1) {
			this.dataExcludedZTblLayout.remove(key);
		} else if (tableLayout == 2) {
			this.dataExcludedXTblLayout.remove(key);
		} else {
			this.dataExcludedYTblLayout.remove(key);
		}
		ValidCombinationDatabase.getInstance().removeAllExcludedDimMembers(xbrlRoleType.getRoleAndArcroleURI(),
				viewModeCode, itemCode, tableLayout);
	}

	/**
	 * Exact match on the dimension and member strings; false when neither cache nor database has a
	 * set for the key.
	 */
	public boolean isExcludedDimMember(XBRLRoleType xbrlRoleType, int viewModeCode, String itemCode, int tableLayout,
			String dimensionURI, String memberURI) {
		Set<DimMemberCombination> dataExcluded = getExcludedDimMembers(xbrlRoleType, viewModeCode, itemCode, tableLayout);
		boolean excluded = false;
		if (dataExcluded != null) {
			DimMemberCombination dimMemberCombi = new DimMemberCombination(dimensionURI, memberURI);
			excluded = dataExcluded.contains(dimMemberCombi);
		}
		return excluded;
	}

	public boolean isExcludedDimMemberCellHeader(XBRLRoleType xbrlRoleType, int viewModeCode, String itemCode,
			int tableLayout, CellHeader cellHeader) {
		Set<DimMemberCombination> dataExcluded = getExcludedDimMembers(xbrlRoleType, viewModeCode, itemCode, tableLayout);
		boolean excluded = false;
		if (dataExcluded != null) {
			// Matches against the header's label parts instead of URIs: each excluded pair is
			// rendered as "dimension: member", e.g. dimension "d" and member "m" give "d: m", and
			// the first one found among the label parts makes the header excluded.
			List<String> cellHeaderStrings = CellHeader.buildLabelParts(cellHeader.getRoot(), cellHeader);
			for (DimMemberCombination dimMemberCombination : dataExcluded) {
				StringBuilder key = new StringBuilder();
				key.append(dimMemberCombination.getDimension()).append(": ").append(dimMemberCombination.getMember());
				if (cellHeaderStrings.contains(key.toString())) {
					excluded = true;
					break;
				}
			}
		}
		return excluded;
	}

	/**
	 * The layout code picks the map exactly as in addExcludedDimMember, and a database result is
	 * cached only in that map.
	 */
	private Set<DimMemberCombination> getExcludedDimMembers(XBRLRoleType xbrlRoleType, int viewModeCode, String itemCode,
			int tableLayout) {
		CombinationKey key = new CombinationKey(xbrlRoleType, viewModeCode, itemCode);
		Set<DimMemberCombination> dataExcluded;
		if (tableLayout == 1) {
			dataExcluded = this.dataExcludedZTblLayout.get(key);
		} else if (tableLayout == 2) {
			dataExcluded = this.dataExcludedXTblLayout.get(key);
		} else {
			dataExcluded = this.dataExcludedYTblLayout.get(key);
		}
		if (dataExcluded == null) {
			dataExcluded = ValidCombinationDatabase.getInstance().getExcludedDimMembers(xbrlRoleType.getRoleAndArcroleURI(),
				viewModeCode, itemCode, tableLayout);
			if (dataExcluded != null) {
				if (tableLayout == 1) {
					this.dataExcludedZTblLayout.put(key, dataExcluded);
				} else if (tableLayout == 2) {
					this.dataExcludedXTblLayout.put(key, dataExcluded);
				} else {
					this.dataExcludedYTblLayout.put(key, dataExcluded);
				}
			}
		}
		return dataExcluded;
	}

	/**
	 * Map key; equality and hashing cover all three fields, each null-tolerant, so keys built in
	 * separate calls with equal values find the same entry.
	 */
	private static class CombinationKey {
		XBRLRoleType roleType;
		int viewModeCode;
		String itemCode;

		public CombinationKey(XBRLRoleType roleType, int viewModeCode, String itemCode) {
			super();
			this.roleType = roleType;
			this.viewModeCode = viewModeCode;
			this.itemCode = itemCode;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((roleType == null) ? 0 : roleType.hashCode());
			result = prime * result + viewModeCode;
			result = prime * result + ((itemCode == null) ? 0 : itemCode.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof CombinationKey))
				return false;
			CombinationKey other = (CombinationKey) obj;
			if (roleType == null) {
				if (other.roleType != null)
					return false;
			} else if (!roleType.equals(other.roleType))
				return false;
			if (viewModeCode != other.viewModeCode)
				return false;
			if (itemCode == null) {
				if (other.itemCode != null)
					return false;
			} else if (!itemCode.equals(other.itemCode))
				return false;
			return true;
		}

		/**
		 * Joins the parts with "!"; map lookups use hashCode and equals, not this text.
		 */
		@Override
		public String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append(roleType != null ? roleType.getRoleAndArcroleURI() : "null").append("!").append(viewModeCode)
					.append("!").append(itemCode != null ? itemCode : "null");
			return ret.toString();
		}

	}

	/**
	 * A period combination is a pair of a duration period and an instant period.
	 */
	public static class PeriodCombination {
		/**
		 * Either part may be null, meaning the combination lacks that kind of period.
		 */
		private ColumnPeriod durationPart;
		private ColumnPeriod instantPart;

		public PeriodCombination(ColumnPeriod durationPart, ColumnPeriod instantPart) {
			this.durationPart = durationPart;
			this.instantPart = instantPart;
		}

		/**
		 * Parses the toString form "instant!duration", the reverse of the two-argument
		 * constructor's order; the literal "null" restores a null part, and fewer than two tokens
		 * makes StringTokenizer throw NoSuchElementException.
		 */
		public PeriodCombination(String str) {
			StringTokenizer token = new StringTokenizer(str, "!");
			String s1 = token.nextToken();
			if ("null".equals(s1)) {
				this.instantPart = null;
			} else {
				this.instantPart = new ColumnPeriod(s1);
			}
			s1 = token.nextToken();
			if ("null".equals(s1)) {
				this.durationPart = null;
			} else {
				this.durationPart = new ColumnPeriod(s1);
			}
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((instantPart == null) ? 0 : instantPart.hashCode());
			result = prime * result + ((durationPart == null) ? 0 : durationPart.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof PeriodCombination))
				return false;
			PeriodCombination other = (PeriodCombination) obj;
			if (instantPart == null) {
				if (other.instantPart != null)
					return false;
			} else if (!instantPart.equals(other.instantPart))
				return false;
			if (durationPart == null) {
				if (other.durationPart != null)
					return false;
			} else if (!durationPart.equals(other.durationPart))
				return false;
			return true;
		}

		public ColumnPeriod getInstantPart() {
			return this.instantPart;
		}

		public ColumnPeriod getDurationPart() {
			return this.durationPart;
		}

		@Override
		public String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append(this.instantPart == null ? "null" : this.instantPart.toString()).append("!")
					.append(this.durationPart == null ? "null" : this.durationPart.toString());
			return ret.toString();
		}

		/**
		 * Shared instance; the comparator holds no state, so one instance serves all callers.
		 */
		public static final PeriodCombinationStartComparator PERIOD_START_COMPARATOR = new PeriodCombinationStartComparator();
		
		public static class PeriodCombinationStartComparator implements Comparator<PeriodCombination>  {

			@Override
			public int compare(PeriodCombination o1, PeriodCombination o2) {
				ColumnPeriod durationPart1 = o1.getDurationPart();
				if (durationPart1 != null) {
					ColumnPeriod durationPart2 = o2.getDurationPart();
					if (durationPart2 != null) {
						int ret = ColumnPeriod.COLUMN_PERIOD_START_COMPARATOR.compare(durationPart1, durationPart2);
						if (ret != 0) {
							return ret;
						}
					}
				}
				ColumnPeriod instantPart1 = o1.getInstantPart();
				if (instantPart1 != null) {
					ColumnPeriod instantPart2 = o2.getInstantPart();
					if (instantPart2 != null) {
						int ret = ColumnPeriod.COLUMN_PERIOD_START_COMPARATOR.compare(instantPart1, instantPart2);
						if (ret != 0) {
							return ret;
						}
					}
				}
				return 0;
			}
			
		}
	}

	/**
	 * Pair of dimension and member strings; equality and hashing cover both, null-tolerant, which
	 * the contains checks above rely on.
	 */
	public static class DimMemberCombination {
		private String dim;
		private String mem;

		public DimMemberCombination(String dim, String mem) {
			this.dim = dim;
			this.mem = mem;
		}

		public String getDimension() {
			return this.dim;
		}

		public String getMember() {
			return this.mem;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((dim == null) ? 0 : dim.hashCode());
			result = prime * result + ((mem == null) ? 0 : mem.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof DimMemberCombination))
				return false;
			DimMemberCombination other = (DimMemberCombination) obj;
			if (dim == null) {
				if (other.dim != null)
					return false;
			} else if (!dim.equals(other.dim))
				return false;
			if (mem == null) {
				if (other.mem != null)
					return false;
			} else if (!mem.equals(other.mem))
				return false;
			return true;
		}

		@Override
		public String toString() {
			StringBuilder ret = new StringBuilder();
			// Joins the parts with "!", like PeriodCombination.toString.
			ret.append(dim == null ? "null" : dim).append("!").append(mem == null ? "null" : mem);
			return ret.toString();
		}

	}

}
