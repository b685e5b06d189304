/*
 * Sorts formula filters by a fixed per-class weight and breaks ties by label order. A static
 * table, built once when the class loads, maps each known filter class to its weight.
 * getFilterWeight reads that table. compare calls each filter's own getFilterWeight, which the
 * shown filters obtain from this table.
 */
package com.elbeno.xbrl.om.formula.filters;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class XBRLFilterOrderToolImpl  implements XBRLFilterOrderTool {
	private static final Logger log = Logger.getLogger(XBRLFilterOrderToolImpl.class);
	/**
	 * Shared by all instances. Keys are exact classes, so a subclass of a listed filter is not
	 * found and falls back to 999.
	 */
	private static Map<Class<? extends XBRLFormulaFilter>,Integer> ht = new HashMap<Class<? extends XBRLFormulaFilter>,Integer>();  
	static {
		// Weights follow insertion order starting at 1, so reordering lines changes weights: And
		// is 1, Location 3, ExplicitDimension 32 and AspectCover 45.
		int i = 1;
		ht.put(XBRLAndFilter.class, i++);
		ht.put(XBRLOrFilter.class, i++);
		
		ht.put(XBRLLocationFilter.class, i++);
		ht.put(XBRLAncestorFilter.class, i++);
		ht.put(XBRLParentFilter.class, i++);
		ht.put(XBRLSiblingFilter.class, i++);
		ht.put(XBRLConceptNameFilter.class, i++);
		ht.put(XBRLConceptCustomAttributeFilter.class, i++);
		ht.put(XBRLConceptSubstitutionGroupFilter.class, i++);
		ht.put(XBRLValueNilFilter.class, i++);
		ht.put(XBRLValuePrecisionFilter.class, i++);
		ht.put(XBRLPeriodEndFilter.class, i++);
		ht.put(XBRLPeriodFilter.class, i++);
		ht.put(XBRLPeriodForeverFilter.class, i++);
		ht.put(XBRLPeriodInstantDurationFilter.class, i++);
		ht.put(XBRLPeriodInstantFilter.class, i++);
		ht.put(XBRLPeriodStartFilter.class, i++);
		ht.put(XBRLConceptBalanceFilter.class, i++);
		ht.put(XBRLConceptDataTypeFilter.class, i++);
		ht.put(XBRLConceptPeriodTypeFilter.class, i++);
		ht.put(XBRLConceptRelationFilter.class, i++);
		ht.put(XBRLGeneralMeasuresFilter.class, i++);
		ht.put(XBRLIdentifierFilter.class, i++);
		ht.put(XBRLRegExpIdentifierFilter.class, i++);
		ht.put(XBRLRegExpSchemeFilter.class, i++);
		ht.put(XBRLScenarioFilter.class, i++);
		ht.put(XBRLSegmentFilter.class, i++);
		ht.put(XBRLSingleMeasureFilter.class, i++);
		ht.put(XBRLSpecificIdentifierFilter.class, i++);
		ht.put(XBRLSpecificSchemeFilter.class, i++);
		ht.put(XBRLTypedDimensionFilter.class, i++);
		ht.put(XBRLExplicitDimensionFilter.class, i++);
		
		ht.put(XBRLGeneralFilter.class, i++);
		
		ht.put(XBRLMatchConceptFilter.class, i++);
		ht.put(XBRLMatchLocationFilter.class, i++);
		ht.put(XBRLMatchUnitFilter.class, i++);
		ht.put(XBRLMatchEntityIdentifierFilter.class, i++);
		ht.put(XBRLMatchPeriodFilter.class, i++);
		ht.put(XBRLMatchScenarioFilter.class, i++);
		ht.put(XBRLMatchSegmentFilter.class, i++);
		ht.put(XBRLMatchNonXDTSegmentFilter.class, i++);
		ht.put(XBRLMatchNonXDTScenarioFilter.class, i++);
		ht.put(XBRLMatchDimensionFilter.class, i++);
		ht.put(XBRLRelativeFilter.class, i++);
		ht.put(XBRLAspectCoverFilter.class, i++);
		
	}
	
	@Override
	public int compare(XBRLFormulaFilter f1, XBRLFormulaFilter f2) {
		// Lower weight sorts first, and equal weights fall back to label order. Two identifier
		// filters (weight 23) labelled "b" and "a" sort "a" first.
		return (f1.getFilterWeight() > f2.getFilterWeight() 
				? 1 
				: (f1.getFilterWeight() < f2.getFilterWeight() 
						? -1 
						: f1.getLabel().compareTo(f2.getLabel())));
	}
	
	public int getFilterWeight(Class<? extends XBRLFormulaFilter> c) {
		Integer i;
		
		if ((i = ht.get(c)) == null) {
			log.error("Unable to find the order for filter class " + c.getCanonicalName());
			// Unknown classes are logged at error level and given 999, above every table entry
			// (the highest is 45), so they sort last.
			i = 999;
		}

		return i.intValue();
	}

}
