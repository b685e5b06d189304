package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.errors.ESEFIXBRLError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.xhtml.elements.ElemBase;
import com.elbeno.xbrl.util.XMLTools;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * This class implements rule G2.4.2, a rule on prohibited inline xbrl constructs (html or xml base from ESMA filing manual)
 * 
 */
public class ESEF_2_4_2 extends ESEFIxRule {

	/** The Constant RULE_CODE. */
	public static final String RULE_CODE = "G2.4.2";
	
	
	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.adins.esef.validation.ESEFIxRule#getRuleCode()
	 */
	public String getRuleCode() {
		return RULE_CODE;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.adins.esef.validation.ESEFIxRule#getRuleName()
	 */
	public String getRuleName() {
		return "Other constructs that should be avoided";
	}

	/*(non-Javadoc)
	 * @see com.elbeno.xbrl.adins.esef.validation.ESEFRule#getRuleDescription()
	 */
	public String getRuleDescription() {
		return "ESMA says that application of the HTML <base> element or 'xml:base' attribute makes "
				+ "the processing of the Inline XBRL document more complex and may impact references to other files, images or"
				+ " CSS styles. Therefore, these items should not be used";
	}

	/*(non-Javadoc)
	 * @see com.elbeno.xbrl.adins.esef.validation.ESEFIxRule#attribute(net.sf.saxon.om.NodeName, net.sf.saxon.type.SimpleType, java.lang.CharSequence, int, int)
	 */
	@Override
	public void attribute(NodeName name, SimpleType type, CharSequence value, int pLineParseComplete, int pColumn) throws XPathException {
		// Only the 2019, 2020 and 2021 modes report anything. In other modes xml:base passes
		// silently.
		if (getProcessor().isValidating2021() || getProcessor().isValidating2020() || getProcessor().isValidating2019()) {
			// Matches xml:base on any element, and each occurrence is reported separately.
			if (XMLTools.structuredQName(XMLFragment.baseQName).equals(name.getStructuredQName()))
				report.addInconsistency(new ESEF_2_4_2_Error("xml:base attribute is not allowed", this)); // $NON-NLS-1$
		}
	}

	/* (no Javadoc)
	 * @see com.elbeno.xbrl.adins.esef.validation.ESEFIxRule#startElement(net.sf.saxon.om.NodeName, net.sf.saxon.type.SchemaType, int, int)
	 */
	@Override
	public void startElement(NodeName elemName, SchemaType type, int pLineParseComplete,int pColumn) throws XPathException {
		if (getProcessor().isValidating2021() || getProcessor().isValidating2020() || getProcessor().isValidating2019()) {
			// Matches the HTML base element by its qualified name, under the same mode gating as
			// the attribute check.
			if (ElemBase.sqn.equals(elemName.getStructuredQName()))
				report.addInconsistency(new ESEF_2_4_2_Error("<base> element is not allowed", this));
		}
	}

	/**
	 * 
	 * This class represents an inconsistency in the ESEF handbook related to the use of xml:base attribute or html base element.
	 * 
	 */
	public static class ESEF_2_4_2_Error extends ESEFIXBRLError {

		public ESEF_2_4_2_Error(String pNote, ESEF_2_4_2 owner) {
			// The attribute case and the element case share the htmlOrXmlBaseUsed message. Only
			// the note tells them apart.
			super(ESEFValidationInconsistency.ESEFErrorMessage.htmlOrXmlBaseUsed, pNote, owner);
		}

	}	
}
