/*
 * Validation error tied to one fact id, with an optional second message, reported at ERROR level.
 */
package com.elbeno.xbrl.om.ixbrl.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;

import java.util.EnumMap;

public class IXBRLFactException extends IXBRLXPathException {

	private static final long serialVersionUID = 5521942992154313303L;
	private final String message2;
	private final String factId;
	
	public IXBRLFactException(String message, String factId, String message2) {
		super(message);
		
		this.factId = factId;
		this.message2 = message2;
	}

	public IXBRLFactException(String message, String factId) {
		super(message);
		
		this.factId = factId;
		this.message2 = null;

	}

	
	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() 
	{
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> temp = super.getValidationReportData();
		// Replaces the CRITICAL severity set by the parent's map, and records the fact id as the
		// principal fact.
		temp.put(XBRLValidationErrorReport.ErrorValueKey.SEVERITY_ENUM, XBRLValidationErrorReport.ErrorSeverity.ERROR);
		temp.put(XBRLValidationErrorReport.ErrorValueKey.PRINCIPAL_FACT, factId);
		
		// The two-argument constructor leaves message2 null, so MESSAGE2 is then left out of the
		// map.
		if( message2 != null )
			temp.put(XBRLValidationErrorReport.ErrorValueKey.MESSAGE2, message2);
		
		return temp;
	}

}
