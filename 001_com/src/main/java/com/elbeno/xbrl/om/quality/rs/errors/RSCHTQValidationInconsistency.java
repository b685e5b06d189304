/*
 * Wraps a rule finding as an inconsistency with code 750, whose text joins the rule library's
 * provider name, the rule code and the given finding text.
 */
package com.elbeno.xbrl.om.quality.rs.errors;

import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityCheckInconsistency;
import com.elbeno.xbrl.om.quality.QualityProcessor;

public class RSCHTQValidationInconsistency extends QualityCheckInconsistency {

	public RSCHTQValidationInconsistency(String inconCode, QualityCheck<QualityProcessor> rule) {
		super(750, String.format(" QC %s - rule %s - %s", rule.getLibrary().getProviderName(), rule.getRuleCode(), inconCode));
	}
	
}
