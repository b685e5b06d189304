package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.quality.QualityCheckBaseImpl;

public abstract class FRTA_rule extends QualityCheckBaseImpl {

	/**
	 * True if the rule is a MUST rule.
	 * 
	 * <p>
	 * Only some particual rules (a.k.a MAY rule) are satisfied even if validation
	 * errors are found.
	 * 
	 * @return true or false
	 */
	public abstract boolean isMust();

	/**
	 * True if it is a persistence FRTA rule.
	 * 
	 * @return true or false
	 */
	public abstract boolean isPersist();

	/**
	 * FRTA rule approach (Manual, Auto, XBRL or Moot).
	 * 
	 * @return approach value
	 */
	public abstract Approach getApproach();

	/**
	 * By default, only those rules that are automated will be enabled by default.
	 * 
	 * @return true for automated rules
	 */
	@Override
	public final boolean isDefaultEnabled() {
		// This is final, so every FRTA rule is enabled by default exactly when its approach is
		// Auto.
		return this.getApproach() == Approach.Auto;
	}

	/**
	 * Link to the rule in the FRTA recommendation.
	 */
	public String getURL() {
		// The anchor is the rule code after "#_"; for example, rule "5.1.9" ends the link with
		// "#_5.1.9".
		return "http://www.xbrl.org/technical/guidance/FRTA-RECOMMENDATION-2005-04-25.htm#_" + this.getRuleCode();
	}

	/**
	 * Approach for the FRTA rule.
	 * 
	 */
	public static enum Approach {
		/** Manual verification rule */
		Manual,
		/** Automated rule */
		Auto,
		/** Validated by XBRL parsers */
		XBRL,
		/** Not implemented rule */
		Moot
	}

}
