/*
 * Reports each use of the qnIXTarget attribute in an Inline XBRL document as a G2.5.3
 * inconsistency. The streaming attribute callback turns the qnIXTarget name into a Saxon
 * StructuredQName and compares each incoming attribute name with it. Every match adds one error to
 * the shared report, so three uses give three errors. The nested error class attaches the fixed
 * targetAttributeUsed message to each error.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFIXBRLError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Attributes;
import com.elbeno.xbrl.om.quality.QualityCheckIx;
import com.elbeno.xbrl.util.XMLTools;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;

/**
 * Rule G2.5.3: use of target attribute forbidden
 * 
 */
public class ESEF_2_5_3 extends ESEFIxRule {

	public static final String RULE_CODE = "G2.5.3";

	public ESEF_2_5_3() {
		super();
	}

	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Use of more than one target XBRL document";
	}

	@Override
	public String getRuleDescription() {
		return "Only one XBRL instance document is expected in a filing, therefore only one target XBRL document should be set for an IXDS";
	}

	@Override
	public void attribute(NodeName n, SimpleType t, CharSequence val, int properties, int locationId) throws XPathException {
		StructuredQName q = n.getStructuredQName();
		// Compares namespace and local name through StructuredQName equality, so the prefix used
		// in the document does not matter; attributes with the same local name in another
		// namespace are not reported.
		if (XMLTools.structuredQName(IX10Attributes.qnIXTarget).equals(q)) {
			report.addInconsistency(new ESEF_2_5_3_Error("Target attribute MUST not be used", this));
		}
	}

	public static class ESEF_2_5_3_Error extends ESEFIXBRLError {

		public ESEF_2_5_3_Error(String message, QualityCheckIx<ESEFProcessor> qc) {
			// Every error of this rule shares one error message key; only the free-text message
			// varies.
			super(ESEFErrorMessage.targetAttributeUsed, message, qc);
		}
	}
}
