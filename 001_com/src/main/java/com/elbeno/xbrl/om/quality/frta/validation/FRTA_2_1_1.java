/*
 * Holds FRTA rule 2.1.1 as a mandatory, non-persisted rule with the Manual approach. It gives the
 * rule's code, name and description for listings but builds no report of its own.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.quality.QualityProcessor;

public class FRTA_2_1_1 extends FRTA_rule {

	public FRTA_2_1_1() {
		super();
	}

	public String getRuleCode() {
		return "2.1.1";
	}

	public String getRuleName() {
		return "A taxonomy schema must define only one concept for each separately defined class of facts.";
	}

	public String getRuleDescription() {
		return "Selectors look for essence-alias arcs (indicators of redundancy) and elements with similar or identical labels."; //$NON-NLS-1$
	}


	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.quality.QualityCheck#validate(com.elbeno.xbrl.om.quality.QualityProcessor)
	 */
	public XBRLValidationReport validate(QualityProcessor container) {
		// Returns null: nothing is computed for this rule.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.quality.frta.validation.FRTA_rule#isMust()
	 */
	public boolean isMust() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.quality.frta.validation.FRTA_rule#isPersist()
	 */
	public boolean isPersist() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.quality.frta.validation.FRTA_rule#getApproach()
	 */
	public Approach getApproach() {
		return Approach.Manual;
	}

}
