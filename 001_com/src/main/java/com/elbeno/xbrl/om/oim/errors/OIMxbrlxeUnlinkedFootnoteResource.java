package com.elbeno.xbrl.om.oim.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;

import java.util.EnumMap;

/**
 * reported for a footnote resource that is not linked to a fact
 */
public class OIMxbrlxeUnlinkedFootnoteResource extends OIMException  {
	private static final long serialVersionUID = -464553719332679899L;
	private String resourceIdentifier ;

	/**
	 * @param resourceIdentifier the id of the resource under consideration
	 */
	public OIMxbrlxeUnlinkedFootnoteResource(String resourceIdentifier) {
		// Only the resource identifier is known here. The message and the RESOURCEID report entry
		// both come from it.
		super(
				OIMxmlExceptionMessage.unlinkedFootnoteResource, 
				String.format(Messages.getString("unlinkedFootnoteResource"), resourceIdentifier  ) // $NON-NLS-1$
		);
		this.resourceIdentifier = resourceIdentifier ;
	}

	/**
	 * @see com.elbeno.xbrl.om.oim.errors.OIMException#getValidationReportData()
	 */
	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		final EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> answer = super.getValidationReportData();
		// This adds to the map returned by OIMException, so the PROCESSOR entry is kept alongside
		// this one.
		answer.put (  XBRLValidationErrorReport.ErrorValueKey.RESOURCEID,  	this.resourceIdentifier 	) ;
		return answer ;
	}
}
