/*
 * Inconsistency counterpart of UTRValidationException. It is built with the same message text but
 * passes a different code to XBRLInconsistency, and getValidationReportData likewise tags the
 * report with the fact's identifier and the UTR processor.
 */
package com.elbeno.xbrl.om.utr.errors;

import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationReportTools;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.utr.UnitEntry;

import java.util.Collection;
import java.util.EnumMap;

/**
 * Inconsistency class for UTR validation inconsistencies
 * 
 *
 */
public class UTRValidationInconsistency extends XBRLInconsistency {
	
	/**
	 * Retained only for the report data; unlike the exception's field it is not final.
	 */
	private XBRLFactNumeric fact;

	/**
	 * Standard constructor UTR validation errors
	 * @param fact {@link XBRLFactNumeric} Numerical fact that was reported
	 * @param units Collection<{@link UnitEntry}> Set of allowed units
	 */
	public UTRValidationInconsistency(XBRLFactNumeric fact, Collection<UnitEntry> units) {
		// As with the exception, the fact must have a unit, since getUnit() is called while
		// building the message.
		super(672, UTRMessageHelper.qnNumericFactUtrInvalid, Messages.getString("UTRUnitErrorTheFact") + " "
				+ fact.toString() + " " + Messages.getString("UTRUnitErrorReportedForUnit") + " " + fact.getUnit().toString() + ". " 
				+ Messages.getString("UTRUnitErrorUTRRequires") + " " +  UTRMessageHelper.showListOfUnits(units));
		this.fact = fact;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		// The two puts overwrite whatever the superclass stored under PRINCIPAL_FACT and
		// PROCESSOR.
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> emErrorData = super.getValidationReportData();
		emErrorData.put(XBRLValidationErrorReport.ErrorValueKey.PRINCIPAL_FACT, XBRLValidationReportTools.getFactItemId(this.fact));
		emErrorData.put(XBRLValidationErrorReport.ErrorValueKey.PROCESSOR, "UTR");
		return (emErrorData);
	}
	
}
