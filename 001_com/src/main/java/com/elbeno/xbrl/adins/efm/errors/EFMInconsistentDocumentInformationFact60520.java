package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;

import java.util.EnumMap;

import javax.xml.namespace.QName;

/**
 * EFM 6.5.20 Documentation of Required Context:<br/>
 * For each required Document Information element, an instance must contain a 
 * fact with that element and a contextRef attribute referring to its Required 
 * Context.
 */
public class EFMInconsistentDocumentInformationFact60520 extends EFMValidationInconsistency {
	public EFMInconsistentDocumentInformationFact60520(String documentType, QName qName) {
		// The QName is shown as prefix and local part only, so its namespace URI never appears in
		// the message.
		super(60520, "Document type " + documentType + " requires a " +qName.getPrefix()+":"+qName.getLocalPart() +" to be reported. "
				+ "EFM Rule 6.5.20 states that for each required Document Information element, an instance must contain a fact with that element "
				+ "and a contextRef attribute referring to its Required Context.");

	}
	
	/**
	 * Adds the rule reference to the superclass data; EnumMap.put overwrites any RULE_REFERENCE
	 * value the superclass already set.
	 */
	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> vreport = super.getValidationReportData();
		vreport.put(XBRLValidationErrorReport.ErrorValueKey.RULE_REFERENCE, "EFM rule 6.5.20");
		return vreport;
	}
}
