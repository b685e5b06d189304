/*
 * Base for FRTA inconsistencies, reported with code 700, each holding a plain message and an HTML
 * form. The constructor fixes the plain text as " QC <provider> - rule <code> - <message>".
 * getLinkableMessage builds the same shape with links, and subclasses change only the rule part
 * through getLinkableMessageForRule.
 */
package com.elbeno.xbrl.om.quality.frta.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.errors.LinkableErrorMessage;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityCheckInconsistency;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.FRTAFactory;
import com.elbeno.xbrl.om.quality.frta.validation.FRTA_rule;
import com.elbeno.xbrl.util.TextTools;

/**
 * 
 * An FRTA quality check inconsistency
 * 
 */
public abstract class FRTAValidationInconsistency extends QualityCheckInconsistency implements LinkableErrorMessage {

	protected QualityCheck<QualityProcessor> rule;
	private String message;
	
	public FRTAValidationInconsistency(String message, QualityCheck<QualityProcessor> rule) {
		super(  700
			  , String.format(
					  " QC %s - rule %s - %s", 
					  rule.getLibrary().getProviderName(), 
					  rule.getRuleCode(), 
					  message));
		this.rule = rule;
		this.message = message;
	}
	
	/**
	 * The HTML message with links
	 */
	public final String getLinkableMessage(KeysForFactsProvider refProvider, LabelsProvider labelsProvider) {
		// Positional indexes reorder the values: the provider name links to argument 4 and the
		// rule code to argument 5. The casts throw ClassCastException unless the library is an
		// FRTAFactory and the rule an FRTA_rule.
		return String.format(
				"<html> QC <a href=\"%4$s\">%1$s</a> - rule <a href=\"%5$s\">%2$s</a> - %3$s", 
				rule.getLibrary().getProviderName(), 
				rule.getRuleCode(), 
				getLinkableMessageForRule(refProvider, labelsProvider),
				((FRTAFactory) rule.getLibrary()).getURL(),
				((FRTA_rule) rule).getURL()
		);
	}

	protected String getLinkableMessageForRule(KeysForFactsProvider refProvider, LabelsProvider labelsProvider) {
		// By default this is the raw message converted to HTML, with no links.
		return TextTools.textToHTML(message);
	}

}
