/*
 * Reports a fact with non-nil, non en-US content that has no en-US counterpart, naming the fact by
 * its friendly name, under code 60514.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.instance.XBRLFact;

public class EFMNonTranslatedContent extends EFMValidationException {
	private static final long serialVersionUID = -5292323526220640658L;

	/**
	 * The fact must not be null, because its friendly name is read before the exception is built.
	 */
	public EFMNonTranslatedContent(XBRLFact fact) {
		super(60514, "Fact "+fact.getFriendlyName()+" contains non translated content to en-US. "
				+"EFM rule 6.5.14 states that An instance having a fact with non-nil content and "
				+"the xml:lang attribute not equal to “en-US” must also contain a fact using the"
				+" same element and all other attributes with an xml:lang attribute equal to “en-US”.");
		
	}
	
}
