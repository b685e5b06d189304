/*
 * Builds a code-672 inconsistency whose text comes from a localized template, and tags its report
 * data with the processor "XBRLFormula".
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;

import java.util.EnumMap;

import javax.xml.namespace.QName;

/**
 * Signals an inconsistency found during formula processing on an XFI function in a formula.
 */
public class XBRLFormulaInconsistencyOnXFIFunction extends XBRLInconsistency {

	public XBRLFormulaInconsistencyOnXFIFunction(QName qName, String message) {
		// qName must not be null, since toString is called on it; the template gets the name as
		// its first argument and the detail message as its second.
		super(672, String.format(Messages.getString("XBRLFormulaInconsistencyOnXFIFunction"), qName.toString(), message)); //$NON-NLS-1$
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> data = super.getValidationReportData();
		data.put(XBRLValidationErrorReport.ErrorValueKey.PROCESSOR, "XBRLFormula");
		
		return data;
	}
}
