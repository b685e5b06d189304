/*
 * Reports a formula inconsistency with code 671 that wraps an XFValidationException. The message
 * is the base message followed by the cause's message. A separating space is added unless the base
 * is empty or already ends in a space. Equality and hashing look at the cause's message text, not
 * the exception object, so reports with matching base state and cause text compare equal. The
 * report data names "XBRLFormula" as the processor.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;

import java.util.EnumMap;

/**
 * Signals an inconsistency found during formula processing on a general variable in a formula.
 */
public class XBRLFormulaInconsistencyOnGeneralVariable extends XBRLInconsistency {

	private Exception cause;

	public XBRLFormulaInconsistencyOnGeneralVariable(XFValidationException cause, String message) {
		super(671, message);

		this.cause = cause;
	}

	@Override
	public String getMessage() {
		StringBuilder message = new StringBuilder();
		message.append(super.getMessage());

        // A null cause yields an empty m, leaving the base message unchanged.
        String m = cause == null ? "" : cause.getMessage();
		if (!m.isEmpty()) {
			if (message.length() > 0 && !Character.isSpaceChar(message.charAt(message.length() - 1))) {
				message.append(' ');
			}
			message.append(cause.getMessage());
		}
		return message.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Uses the cause's message, matching how equals compares causes.
		result = prime * result + ((cause == null) ? 0 : cause.getMessage().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof XBRLFormulaInconsistencyOnGeneralVariable))
			return false;
		XBRLFormulaInconsistencyOnGeneralVariable other = (XBRLFormulaInconsistencyOnGeneralVariable) obj;
		// A null cause equals only another null cause.
		if (cause == null) {
			if (other.cause != null)
				return false;
		} else if (other.cause == null || !cause.getMessage().equals(other.cause.getMessage()))
			return false;
		return true;
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> data = super.getValidationReportData();
		data.put(XBRLValidationErrorReport.ErrorValueKey.PROCESSOR, "XBRLFormula");
		
		return data;
	}
}
