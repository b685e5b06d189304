package com.elbeno.xbrl.om.instance.duplicates;

/**
 * Duplicate fact types:
 * <ul>
 * 	<li><code>COMPLETE</code>: Facts with the same context, unit, decimals attribute, and value (string value)</li>
 * 	<li><code>MULTILANGUAGE</code>: Facts with same context, unit, decimals attribute, and value in diferent languages</li>
 * 	<li><code>CONSISTENT</code>: Facts with the same context, unit and decimals attribute and a numeric value, but the string values of the facts are different (Example: "3.5" = "3.500")</li>
 * 	<li><code>INCONSISTENT</code>: Facts with same context, unit, decimals attribute, but  with different (numeric) values</li>
 * 	<li><code>NOT_COMPARABLE</code>: Partial duplicates that are not included in the predefined set of rules</li> 
 * </ul>
 *
 */
public enum DuplicateType {
	/**
	 * Declaration order is the iteration order of the EnumMaps keyed by this type in
	 * DuplicatesAnalyzer, so it decides the order in which sets of each type are built.
	 */
	COMPLETE,
	CONSISTENT,	
	MULTILANGUAGE,
	INCONSISTENT,
	NOT_COMPARABLE;
}
