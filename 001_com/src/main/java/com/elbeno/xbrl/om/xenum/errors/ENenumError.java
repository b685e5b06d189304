/*
 * Defines the common base for extensible-enumeration validation errors. It passes the code, type
 * and details to the parent exception, and it marks every validation report it produces with a
 * processor name.
 */
package com.elbeno.xbrl.om.xenum.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;

import java.util.EnumMap;

import javax.xml.namespace.QName;

public abstract class ENenumError extends XBRLValidationException {
	private static final long serialVersionUID = -5844794819088242915L;

	protected ENenumError(int errorCode, QName errorType, String details) {
		super(errorCode, errorType, details);
	}
	
	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> ret = super.getValidationReportData();
		// This starts from the parent's report map, so all the base entries are kept; only the
		// PROCESSOR key is set here, or overwritten if it is already present.
		ret.put(XBRLValidationErrorReport.ErrorValueKey.PROCESSOR, "ExtensibleEnumerations");
		return ret;
	}
}
