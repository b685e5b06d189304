/*
 * Defines table aspects as single-bit flags that combine into int masks, and adds a helper that
 * turns a mask into readable aspect names.
 */
package com.elbeno.xbrl.om.table.definition;

public class CommonAspectRule {
	/**
	 * Each flag is a distinct power of two, so masks combine with | and are tested with &. NONE is
	 * the empty mask.
	 */
	public static final int NONE = 0;
	public static final int CONCEPT = 1;
	public static final int LOCATION = 2;
	public static final int UNIT = 4;
	public static final int ENTITYIDENTIFIER = 8;
	public static final int PERIOD = 16;
	public static final int DIMENSION = 32;
	public static final int COMPLETESEGMENT = 64;
	public static final int NONXDTSEGMENT = 128;
	public static final int COMPLETESCENARIO = 256;
	public static final int NONXDTSCENARIO = 512;
	public static final int VALUE = 1024;
	public static final int COMPLETECONTEXT = 2048;

	/**
	 * CONCEPT|LOCATION|UNIT|ENTITYIDENTIFIER|PERIOD|DIMENSION = 1+2+4+8+16+32 = 63.
	 */
	public static final int ALLDIMENSIONALASPECTS = DIMENSION | PERIOD | CONCEPT | LOCATION | UNIT | ENTITYIDENTIFIER;
	/**
	 * The same set as ALLDIMENSIONALASPECTS without DIMENSION, which gives 31.
	 */
	public static final int ALLNONDIMENSIONALASPECTS = PERIOD | CONCEPT | LOCATION | UNIT | ENTITYIDENTIFIER;
	
	/**
	 * The union equals ALLDIMENSIONALASPECTS (63), because the non-dimensional set is a subset of
	 * it. The segment, scenario, value and complete-context bits are not included.
	 */
	public static final int ANY = ALLNONDIMENSIONALASPECTS | ALLDIMENSIONALASPECTS;
	
	private  CommonAspectRule() {
		// Avoid instances of this class
	}
	
	/**
	 * Names come out in a fixed order, not in bit order, with a comma before each name after the
	 * first. For example, 17 (CONCEPT|PERIOD) gives "Concept,Period", 3 gives "Location,Concept"
	 * and 0 gives an empty string. COMPLETECONTEXT has no name, so 2048 alone also yields an empty
	 * string.
	 */
	public static String getAspectsText(int value) {
		StringBuilder builder = new StringBuilder();
		if ((value & CommonAspectRule.LOCATION) == CommonAspectRule.LOCATION) {
			if (builder.length() > 0)
				builder.append(",");
			builder.append("Location");
		}
		if ((value & CommonAspectRule.CONCEPT) == CommonAspectRule.CONCEPT) {
			if (builder.length() > 0)
				builder.append(",");
			builder.append("Concept");
		}
		if ((value & CommonAspectRule.ENTITYIDENTIFIER) == CommonAspectRule.ENTITYIDENTIFIER) {
			if (builder.length() > 0)
				builder.append(",");
			builder.append("Entity Identifier");
		}
		if ((value & CommonAspectRule.PERIOD) == CommonAspectRule.PERIOD) {
			if (builder.length() > 0)
				builder.append(",");
			builder.append("Period");
		}
		if ((value & CommonAspectRule.UNIT) == CommonAspectRule.UNIT) {
			if (builder.length() > 0)
				builder.append(",");
			builder.append("Unit");
		}
		if ((value & CommonAspectRule.COMPLETESEGMENT) == CommonAspectRule.COMPLETESEGMENT) {
			if (builder.length() > 0)
				builder.append(",");
			builder.append("Segment");
		}
		if ((value & CommonAspectRule.COMPLETESCENARIO) == CommonAspectRule.COMPLETESCENARIO) {
			if (builder.length() > 0)
				builder.append(",");
			builder.append("Scenario");
		}
		if ((value & CommonAspectRule.NONXDTSEGMENT) == CommonAspectRule.NONXDTSEGMENT) {
			if (builder.length() > 0)
				builder.append(",");
			builder.append("Non XDT Segment");
		}
		if ((value & CommonAspectRule.NONXDTSCENARIO) == CommonAspectRule.NONXDTSCENARIO) {
			if (builder.length() > 0)
				builder.append(",");
			builder.append("Non XDT Scenario");
		}
		if ((value & CommonAspectRule.DIMENSION) == CommonAspectRule.DIMENSION) {
			if (builder.length() > 0)
				builder.append(",");
			builder.append("Dimension");
		}
		if ((value & CommonAspectRule.VALUE) == CommonAspectRule.VALUE) {
			if (builder.length() > 0)
				builder.append(",");
			builder.append("Value");
		}
		
		return builder.toString();
	}
}
