/*
 * Describes rule 2.1.3 without automating it: validate returns null, and getApproach reports
 * Manual.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.quality.QualityProcessor;

public class FRTA_2_1_3 extends FRTA_rule {

	@Override
	public String getRuleCode() {
		return "2.1.3";
	}

	@Override
	public String getRuleName() {
		return "Concepts' meanings must not depend on their position within an instance.";
	}

	@Override
	public String getRuleDescription() {
		return "Select for items that appear in more than one tuple content model.";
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
