package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.errors.ESEFIXBRLError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * This class implements rule G2.5.1, a rule on prohibited executable code, which is separated into 2.5.1-a
 * and 2.5.1-b in ESMA rules
 * 
 */
public class ESEF_2_5_1_a extends ESEFIxRule {

	/** The Constant RULE_CODE. */
	public static final String RULE_CODE = "RTS Annex IV Par 14, G2.5.1";


	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.adins.esef.validation.ESEFIxRule#getRuleCode()
	 */
	public String getRuleCode() {
		return RULE_CODE;
	}

	/**
	 * Rule name.
	 *
	 * @return the string
	 */
	public String getRuleName() {
		return "Inclusion of other content than XHTML and XBRL in the Inline XBRL document";
	}

	/*(non-Javadoc)
	 * @see com.elbeno.xbrl.adins.esef.validation.ESEFRule#getRuleDescription()
	 */
	public String getRuleDescription() {
		return "Inline XBRL documents MUST NOT contain executable code (e.g. java applets, javascript, VB script, Shockwave, "
				+ "Flash, etc) either in the HTML script element or elsewhere within the file.";
	}

	/**
	 * (non-Javadoc)
	 * @see com.elbeno.xbrl.adins.esef.validation.ESEFIxRule#startElement(net.sf.saxon.om.NodeName, net.sf.saxon.type.SchemaType, int, int)
	 */
	@Override
	public void startElement(NodeName elemName, SchemaType type, int pLineParseComplete, int pColumn) throws XPathException {
		// Only elements in the XHTML namespace are checked, so the same local names in another
		// namespace pass. The comparison is case-sensitive.
		if (elemName.getURI().equals("http://www.w3.org/1999/xhtml")) {
			String local = elemName.getLocalPart();

			// Every occurrence is reported, with no validation-mode gating.
			if (local.equals("object")) //$NON-NLS-1$
				report.addInconsistency(new ESEF_2_5_1_a_Error("object element not allowed", this)); // $NON-NLS-1$
			if (local.equals("script")) //$NON-NLS-1$
				report.addInconsistency(new ESEF_2_5_1_a_Error("script element not allowed", this)); // $NON-NLS-1$
			if (local.equals("noscript")) //$NON-NLS-1$
				report.addInconsistency(new ESEF_2_5_1_a_Error("noscript element not allowed", this)); // $NON-NLS-1$
		}
	}
	
	
	/**
	 * All three element cases share the executableCodePresent message. The note names the element
	 * found.
	 */
	public static class ESEF_2_5_1_a_Error extends ESEFIXBRLError {
		
		public ESEF_2_5_1_a_Error(String pNote, ESEF_2_5_1_a owner) {
			super(ESEFValidationInconsistency.ESEFErrorMessage.executableCodePresent, pNote, owner);
		}
	}
}
