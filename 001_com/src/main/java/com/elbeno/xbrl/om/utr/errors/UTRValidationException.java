/*
 * Exception that reports a numeric fact whose unit is outside the allowed set. The constructor
 * composes the message from the fact, its unit and UTRMessageHelper's unit list, and
 * getValidationReportData adds the fact's identifier and a UTR processor tag to the base report
 * data.
 */
package com.elbeno.xbrl.om.utr.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationReportTools;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.utr.UnitEntry;

import java.util.Collection;
import java.util.EnumMap;

/**
 * Exception class for UTR validation errors.
 * 
 *
 */
public class UTRValidationException extends XBRLValidationException {

	private static final long serialVersionUID = -5521948729270314574L;
	private final XBRLFactNumeric fact;
	
	/**
	 * Standard constructor for the UTR validation error
	 * 
	 * @param fact {@link XBRLFactNumeric} Fact that was reported
	 * @param units Collection<{@link UnitEntry}> Set of allowed units
	 */
	public UTRValidationException(XBRLFactNumeric fact, Collection<UnitEntry> units) {
		// fact.getUnit() is dereferenced here, so the fact must already carry a unit; an empty
		// units collection yields the no-units wording.
		super(620, UTRMessageHelper.qnNumericFactUtrInvalid, Messages.getString("UTRUnitErrorTheFact") + " "
				+ fact.toString() + " " + Messages.getString("UTRUnitErrorReportedForUnit") + " " + fact.getUnit().toString() + ". " 
				+ Messages.getString("UTRUnitErrorUTRRequires") + " " +  UTRMessageHelper.showListOfUnits(units));
		// Kept so that getValidationReportData can identify the fact after construction.
		this.fact = fact;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		// Starts from the superclass map and adds two entries, replacing any values already stored
		// under those keys.
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> emErrorData = super.getValidationReportData();
		emErrorData.put(XBRLValidationErrorReport.ErrorValueKey.PRINCIPAL_FACT, XBRLValidationReportTools.getFactItemId(this.fact));
		emErrorData.put(XBRLValidationErrorReport.ErrorValueKey.PROCESSOR, "UTR");
		return (emErrorData);
	}

}
