package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;

import java.util.EnumMap;

import javax.xml.namespace.QName;

/**
 * EFM 6.5.21<br/>
 * For each required Entity Information element, an instance must contain one 
 * non-empty fact with a contextRef attribute referring to a Required Context. 
 * The value of an EntityPublicFloat fact in an instance will be 0 for an 
 * entity that has only public debt.
 *
 */
public class EFMInconsistentDocumentInformationFact60521 extends EFMValidationInconsistency {
	
	public EFMInconsistentDocumentInformationFact60521(String documentSubType, QName qName) {
		// The missing fact is named as prefix:localPart, taken from the QName's prefix and not
		// from its namespace URI.
		super(60521, "Missing fact " +qName.getPrefix()+":"+qName.getLocalPart() +" in the report. "
				+ "EFM Rule 6.5.21 states that an instance must contain one non-empty fact for each required Entity Information element, "
				+ "each with a contextRef attribute referring to a Required Context. The value of an EntityPublicFloat fact in an instance "
				+ "will be 0 for an entity that has only public debt.");

	}
	
	/**
	 * The map returned by the superclass gets the 6.5.21 reference added in place and is then
	 * returned.
	 */
	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> vreport = super.getValidationReportData();
		vreport.put(XBRLValidationErrorReport.ErrorValueKey.RULE_REFERENCE, "EFM rule 6.5.21");
		return vreport;
	}
}
