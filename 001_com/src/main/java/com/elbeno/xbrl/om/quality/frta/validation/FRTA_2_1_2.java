/*
 * Describes rule 2.1.2 without automating it: validate returns null, and getApproach reports
 * Manual.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.quality.QualityProcessor;

public class FRTA_2_1_2 extends FRTA_rule {

	@Override
	public String getRuleCode() {
		return "2.1.2";
	}

	@Override
	public String getRuleName() {
		return "Contextual and measurement information in XBRL instances must not result in different elements in a taxonomy.";
	}

	@Override
	public String getRuleDescription() {
		return "Selectors could look for ISO4217 codes in elements, generate a list of all terms used in names and check against dictionary.";
	}

	/**
	 * Returns null instead of a report, because the rule is marked Manual and has no automated
	 * check.
	 */
	@Override
	public XBRLValidationReport validate(QualityProcessor processor) {
		return null;
	}

	@Override
	public boolean isMust() {
		return true;
	}

	@Override
	public boolean isPersist() {
		return false;
	}

	@Override
	public Approach getApproach() {
		return Approach.Manual;
	}
}
