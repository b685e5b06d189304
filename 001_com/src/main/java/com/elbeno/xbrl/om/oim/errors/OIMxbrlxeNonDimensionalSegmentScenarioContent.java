/*
 * Reports non-dimensional content in one context. The context id fills the
 * nonDimensionalSegmentScenarioContent message pattern passed to OIMException, and it is kept for
 * the report.
 */
package com.elbeno.xbrl.om.oim.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;

import java.util.EnumMap;

/**
 * reported for non-dimensional content in a segment or scenario
 */
public class OIMxbrlxeNonDimensionalSegmentScenarioContent extends OIMException {
	private static final long serialVersionUID = -6439196571007410375L;
	private String contextId ;

	public OIMxbrlxeNonDimensionalSegmentScenarioContent(String contextId) {
 		super(
				OIMxmlExceptionMessage.nonDimensionalSegmentScenarioContent, 
				String.format(Messages.getString("nonDimensionalSegmentScenarioContent"), contextId  ) // $NON-NLS-1$
		);
		this.contextId = contextId ;
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		final EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> answer = super.getValidationReportData();
		// The id goes under CONTEXTID1 next to the superclass entries. CONTEXTID2 is left unset
		// because only one context is involved.
		answer.put (  XBRLValidationErrorReport.ErrorValueKey.CONTEXTID1,  	this.contextId 	) ;
		return answer ;
	}
}
