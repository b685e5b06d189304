/*
 * Abstract base for EFM inconsistencies; it forwards the number and message to XBRLInconsistency
 * and tags report data with the EFM processor name.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;

import java.util.EnumMap;

public abstract class EFMValidationInconsistency extends XBRLInconsistency
{
	public static final int EFM_DOCUMENT_INCONSISTENCY = 950;
	
	public EFMValidationInconsistency(int errorNum, String message)
	{
		super (errorNum, message);
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData ()
	{
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> map = super.getValidationReportData ();
		// The superclass map is extended in place, so PROCESSOR is set on top of whatever keys the
		// parent filled.
		map.put(XBRLValidationErrorReport.ErrorValueKey.PROCESSOR, "EFM");
		return map;
	}
}
