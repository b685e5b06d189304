/*
 * Reports a fraction fact. Its friendly name fills the unsupportedFraction message pattern, and
 * the fact is kept for the report data.
 */
package com.elbeno.xbrl.om.oim.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationReportTools;
import com.elbeno.xbrl.om.instance.XBRLFact;

import java.util.EnumMap;

/**
 * reported for a fraction fact
 */
public  class OIMxbrlxeUnsupportedFraction extends OIMException  {
	private static final long serialVersionUID = 5309984963869963252L;
	private XBRLFact fact;

	public OIMxbrlxeUnsupportedFraction(XBRLFact fact) {
		// fact must be non-null, since getFriendlyName is called while the superclass arguments
		// are built.
		super(
				OIMxmlExceptionMessage.unsupportedFraction, 
				String.format(Messages.getString("unsupportedFraction"), fact.getFriendlyName()) // $NON-NLS-1$
		);
		this.fact = fact ;
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		final EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> answer = super.getValidationReportData();
		// The fact is stored under PRINCIPAL_FACT as its item id from XBRLValidationReportTools.
		answer.put (  XBRLValidationErrorReport.ErrorValueKey.PRINCIPAL_FACT,  	XBRLValidationReportTools.getFactItemId(this.fact)	) ;
		return answer ;
	}
}
