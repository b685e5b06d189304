package com.elbeno.xbrl.om.instance.duplicates;

import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.util.EmptyList;
import com.elbeno.xbrl.util.TextTools;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Classifies duplicates for an instance using the following classification rules:<br/>
 * <ul>
 * 	<li><code>COMPLETE</code>: Facts with the same context, unit, decimals attribute, and value (string value)</li>
 * 	<li><code>MULTILANGUAGE</code>: Facts with same context, unit, decimals attribute, and value in diferent languages</li>
 * 	<li><code>CONSISTENT</code>: Facts with the same context, unit and decimals attribute and a numeric value, but the string values of the facts are different (Example: "3.5" and "3.500")</li>
 * 	<li><code>INCONSISTENT</code>: Facts with same context, unit, decimals attribute, but  with different (numeric) values</li>
 * 	<li><code>NOT_COMPARABLE</code>: Partial duplicates that are not included in the predefined set of rules</li> 
 * </ul>
 *
 */
public class DuplicatesAnalyzer {
	/**
	 * Map by duplicates type of the duplicates sets.
	 */
	Map<DuplicateType, List<DuplicatesSet>> duplicatesSetsByType;
	
	/**
	 * Groups every fact by DuplicatesKey, drops groups of one, then classifies each pair within a
	 * group. A fact can land in sets of several types.
	 */
	public DuplicatesAnalyzer(XBRLInstance instance) {
		duplicatesSetsByType = new EnumMap<DuplicateType, List<DuplicatesSet>>(DuplicateType.class);

		// Generate a map of sets of possible duplicates
		final Map<DuplicatesKey, List<XBRLFact>> possibleDuplicates = new HashMap<DuplicatesKey, List<XBRLFact>>();

		// first step: find all subsets that have two or more elements
		instance.getInstanceRootNode().forEachFactUnsafe(
				new XBRLInstanceRootNode.ForEachFact() {
					public void withFact(XBRLFact fact) {
						DuplicatesKey key = new DuplicatesKey(fact);

						List<XBRLFact> facts = possibleDuplicates.get(key);
						if (facts == null) {
							facts = new LinkedList<XBRLFact>();
							possibleDuplicates.put(key, facts);
						}

						facts.add(fact);
					}
				}
		);

		// remove all entries with just one element on the list
		List<DuplicatesKey> singleKeys = new LinkedList<DuplicatesKey>();

		// Keys are collected first and removed in a second loop, because removing from the map
		// while iterating its entry set would throw ConcurrentModificationException.
		for (Map.Entry<DuplicatesKey, List<XBRLFact>> entry : possibleDuplicates.entrySet()) {
			if (entry.getValue().size() == 1) {
				singleKeys.add(entry.getKey());
			}
		}
		for (DuplicatesKey key : singleKeys) {
			possibleDuplicates.remove(key);
		}

		// second step: for each of the remaining sets, classify subsets by duplicate type
		for (Map.Entry<DuplicatesKey, List<XBRLFact>> entry : possibleDuplicates.entrySet()) {
			// classify in sub-lists
			Map<DuplicateType, LinkedHashSet<XBRLFact>> sublistsByType = classifyInSubLists(entry.getValue());

			for (Map.Entry<DuplicateType, LinkedHashSet<XBRLFact>> entry2 : sublistsByType.entrySet()) {
				DuplicateType dupType = entry2.getKey();
				
				List<DuplicatesSet> duplicatesOfType = duplicatesSetsByType.get(dupType);
				if (duplicatesOfType == null) {
					duplicatesOfType = new LinkedList<DuplicatesSet>();
					duplicatesSetsByType.put(dupType, duplicatesOfType);
				}
				
				LinkedHashSet<XBRLFact> set = entry2.getValue();
				
				// Each key group adds at most one set per type, so a type's list holds one set for
				// each group that had a pair of that type.
				duplicatesOfType.add(new DuplicatesSet(dupType, set));
			}
		}
	}
	
	/**
	 * @param dupType
	 * @return all sets of duplicates of the given proportion of duplicates. If
	 *         there are none, it returns an empty list
	 */
	public List<DuplicatesSet> getDuplicateSetsOfType(DuplicateType dupType) {
		List<DuplicatesSet> l = duplicatesSetsByType.get(dupType);
		
		if (l == null) {
			// Types that never produced a pair have no map entry; that absence becomes an empty
			// list here.
			return EmptyList.newInstance();
		} else {
			return l;
		}
	}

	
	/**
	 * It does not take into account context duplicates. All facts in the
	 * original input list must be valid duplicates (same concept, context, unit,
	 * and report).
	 * 
	 * @param list
	 * @return the sets of duplicates classified in subsets by type.
	 */
	private Map<DuplicateType, LinkedHashSet<XBRLFact>> classifyInSubLists(List<XBRLFact> list) {
		Map<DuplicateType, LinkedHashSet<XBRLFact>> ol = new EnumMap<DuplicateType, LinkedHashSet<XBRLFact>>(
				DuplicateType.class);

		// Each unordered pair is compared once, so n facts give n*(n-1)/2 checks; for example, 4
		// facts give 6. A fact joins the set of every type any of its pairs yields, so sets of
		// different types can share facts.
		for (int i = 0; i < list.size() - 1; i++) {
			for (int j = i + 1; j < list.size(); j++) {
				XBRLFact f1 = list.get(i);
				XBRLFact f2 = list.get(j);
				DuplicateType ps = checkDuplicateType(f1, f2);

				LinkedHashSet<XBRLFact> l = ol.get(ps);
				if (l == null) {
					l = new LinkedHashSet<XBRLFact>();
					ol.put(ps, l);
				}
				l.add(f1);
				l.add(f2);
			}
		}

		return ol;
	}

	/**
	 * It does not take into account context duplicates. All facts in the
	 * original input list must be valid duplicates (same concept, context, unit,
	 * and report).
	 * 
	 * @param fact1
	 * @param fact2
	 * @return duplicate type (proportion of duplicates)
	 */
	public DuplicateType checkDuplicateType(XBRLFact fact1, XBRLFact fact2) {
		// Facts that are neither XBRLFactNumeric nor XBRLFactNonNumeric stay NOT_COMPARABLE.
		DuplicateType ret = DuplicateType.NOT_COMPARABLE;
		boolean valueEqual = fact1.valueEquals(fact2);

		// Only fact1's class is tested. The casts of fact2 assume that the key grouping gave both
		// facts the same concept.
		if (fact1 instanceof XBRLFactNumeric) {
			int decimals1 = ((XBRLFactNumeric) fact1).getDecimalsRealOrInferred();
			int decimals2 = ((XBRLFactNumeric) fact2).getDecimalsRealOrInferred();

			// Equal values with different decimals still go to numeric comparison, so they become
			// CONSISTENT or INCONSISTENT, never COMPLETE.
			if (!valueEqual || decimals1 != decimals2) {
				XBRLNumber num1 = ((XBRLFactNumeric) fact1).getNumericValue();
				XBRLNumber num2 = ((XBRLFactNumeric) fact2).getNumericValue();

				// eq is tried in both directions. The pair is INCONSISTENT only when neither side
				// reports equality.
				if (!num1.eq(num2) && !num2.eq(num1)) {
					ret = DuplicateType.INCONSISTENT;
				} else {
					ret = DuplicateType.CONSISTENT;
				}
			} else {
				ret = DuplicateType.COMPLETE;
			}

		} else if (fact1 instanceof XBRLFactNonNumeric) {
			String lang1 = ((XBRLFactNonNumeric) fact1).getLang();
			String lang2 = ((XBRLFactNonNumeric) fact2).getLang();

			boolean sameLang = TextTools.equalsNullSafe(lang1, lang2);

			if (!valueEqual || !sameLang) {
				// A language difference wins over a value difference: different texts in different
				// languages count as MULTILANGUAGE.
				if (!sameLang) {
					ret = DuplicateType.MULTILANGUAGE;
				} else {
					ret = DuplicateType.INCONSISTENT;
				}
			} else {
				ret = DuplicateType.COMPLETE;
			}

		}

		return ret;
	}

}
