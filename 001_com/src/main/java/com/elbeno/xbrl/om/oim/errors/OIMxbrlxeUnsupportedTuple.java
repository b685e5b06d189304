/*
 * Reports a tuple fact. The tuple's friendly name fills the unsupportedTuple message pattern, and
 * the tuple is kept for the report data.
 */
package com.elbeno.xbrl.om.oim.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationReportTools;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;

import java.util.EnumMap;

/**
 * reported for a tuple fact
 */
public class OIMxbrlxeUnsupportedTuple extends OIMException {
	private static final long serialVersionUID = -11327947691982611L;
	private XBRLFactTuple tuple;

	public OIMxbrlxeUnsupportedTuple(XBRLFactTuple tuple) {
		// tuple must be non-null, because getFriendlyName is called while building the superclass
		// arguments.
		super(
				OIMxmlExceptionMessage.unsupportedTuple, 
				String.format(Messages.getString("unsupportedTuple"), tuple.getFriendlyName()) // $NON-NLS-1$
				);
		this.tuple =tuple ;
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		final EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> answer = super.getValidationReportData();
		// Tuples are reported through the same getFactItemId call and PRINCIPAL_FACT key as item
		// facts.
		answer.put (  XBRLValidationErrorReport.ErrorValueKey.PRINCIPAL_FACT,  	XBRLValidationReportTools.getFactItemId(this.tuple)		) ;
		return answer ;
	}
}
