/*
 * Describes rule 2.1.4 as a manual, non-mandatory check: validate returns null and isMust returns
 * false.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.quality.QualityProcessor;

public class FRTA_2_1_4 extends FRTA_rule {

	@Override
	public String getRuleCode() {
		return "2.1.4";
	}

	@Override
	public String getRuleName() {
		return "Concept names should adhere to the LC3 convention.";
	}

	@Override
	public String getRuleDescription() {
		return "Select any element names that may violate an LC3 rule.";
	}

	/**
	 * Returns null because the rule is marked Manual and performs no automated check.
	 */
	@Override
	public XBRLValidationReport validate(QualityProcessor processor) {
		return null;
	}

	@Override
	public boolean isMust() {
		return false;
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
