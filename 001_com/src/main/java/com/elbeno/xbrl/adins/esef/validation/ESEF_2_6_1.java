/*
 * Carries the G2.6.1 inconsistencies that ESEFPreValidation recorded earlier into this rule's
 * report. When a document starts, each message stored under this rule code becomes one error with
 * the reportIncorrectlyPlacedInPackage message key. The stored messages are then cleared, so a
 * later document in the same run does not report them again.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFPreValidation;
import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFIXBRLError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.quality.QualityCheckIx;

import net.sf.saxon.trans.XPathException;

/**
 * Rule G2.6.1: reports the inconsistencies collected during pre-validation
 * 
 */
public class ESEF_2_6_1 extends ESEFIxRule {

	public static final String RULE_CODE = "G2.6.1";
	
	public ESEF_2_6_1() {
		super();
	}
	
	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Including Inline XBRL document in taxonomy packages";
	}

	@Override
	public String getRuleDescription() {
		return "ESMA recommends issuers to follow the recommendations of XBRL International Working Group Note16, which indicates how Inline XBRL documents should be included within a taxonomy package. http://www.xbrl.org/WGN/report-packages/WGN-2018-08-14/report-packages-WGN-2018-08-14.html";
	}

	@Override
	public void startDocumentOnESEFRule(int locationId) throws XPathException {
		// Runs at each document start; messages are keyed by rule code, so only entries recorded
		// for G2.6.1 are taken.
		for( String msg: ESEFPreValidation.getInstance().getRuleInconsistencies(getRuleCode()) ) {
			report.addInconsistency(new ESEF_2_6_1_Error(msg, this));
		}
		// Clearing after the copy means each stored message is reported once, even when several
		// documents are streamed.
		ESEFPreValidation.getInstance().clearErrors(getRuleCode());
	}
	
	public static class ESEF_2_6_1_Error extends ESEFIXBRLError {

		public ESEF_2_6_1_Error(String message, QualityCheckIx<ESEFProcessor> qc) {
			super(ESEFErrorMessage.reportIncorrectlyPlacedInPackage, message, qc);
		}
	}
}
