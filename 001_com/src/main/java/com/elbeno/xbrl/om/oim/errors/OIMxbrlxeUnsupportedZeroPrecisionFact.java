/*
 * Reports an unsupportedZeroPrecisionFact error for one fact. The message names the fact by its
 * element name, while the report data identifies it by item id, so the two outputs use different
 * keys for the same fact.
 */
package com.elbeno.xbrl.om.oim.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationReportTools;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.util.XMLTools;

import java.util.EnumMap;

/**
 * reported for a fact with a precision of zero
 */
public class OIMxbrlxeUnsupportedZeroPrecisionFact extends OIMException {
	private static final long serialVersionUID = 685544559847779594L;
	private XBRLFact fact;

	public OIMxbrlxeUnsupportedZeroPrecisionFact(XBRLFact fact) {
		// Unlike the fraction and tuple errors, the text uses the fact's node name rendered by
		// qnameToString3 rather than getFriendlyName. fact must be non-null.
		super(
				OIMxmlExceptionMessage.unsupportedZeroPrecisionFact, 
				String.format(Messages.getString("unsupportedZeroPrecisionFact"), XMLTools.qnameToString3(fact.getNodeName() ) ) // $NON-NLS-1$
		);
		this.fact = fact;
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		final EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> answer = super.getValidationReportData();
		answer.put (  XBRLValidationErrorReport.ErrorValueKey.PRINCIPAL_FACT,  	XBRLValidationReportTools.getFactItemId(this.fact)	) ;
		return answer ;
	}

}
