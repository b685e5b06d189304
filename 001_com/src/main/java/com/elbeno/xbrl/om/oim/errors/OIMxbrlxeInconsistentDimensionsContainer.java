package com.elbeno.xbrl.om.oim.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;

import java.util.EnumMap;

/**
 * reported when dimensions are found in both a scenario and a segment container
 */
public class OIMxbrlxeInconsistentDimensionsContainer extends OIMException {
	private static final long serialVersionUID = 4874776847044677528L;
	private String scenarioContextId ;
	private String segmentContextId ;
	
	/**
	 * @param scenarioContextId id of context containing an XBRL-dimensions scenario
	 * @param segmentContextId id of context containing an XBRL-dimensions segment
	 */
	public OIMxbrlxeInconsistentDimensionsContainer(String scenarioContextId,String segmentContextId) {
		// The scenario id comes before the segment id, and that is the order the message format
		// receives them in.
		super(
				OIMxmlExceptionMessage.inconsistentDimensionsContainer, 
				String.format(Messages.getString("inconsistentDimensionsContainer"),  scenarioContextId, segmentContextId  ) // $NON-NLS-1$
		);
		this.scenarioContextId = scenarioContextId ;
		this.segmentContextId = segmentContextId ;
	}

	/**
	 * @see com.elbeno.xbrl.om.oim.errors.OIMException#getValidationReportData()
	 */
	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		final EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> answer = super.getValidationReportData();
		// CONTEXTID1 always carries the scenario context and CONTEXTID2 the segment context.
		// Swapping the arguments at the call site swaps them in the report.
		answer.put (  XBRLValidationErrorReport.ErrorValueKey.CONTEXTID1,  	this.scenarioContextId 	) ;
		answer.put (  XBRLValidationErrorReport.ErrorValueKey.CONTEXTID2,  	this.segmentContextId 	) ;
		return answer ;
	}
}
