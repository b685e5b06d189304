package com.elbeno.xbrl.om.oim.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;

import java.util.EnumMap;

/**
 * reported for a footnote resource with a non-standard role
 */
public class OIMxbrlxeNonStandardFootnoteResourceRole extends OIMException {
	private static final long serialVersionUID = -4636706271059893978L;
	private String role ;
	private String resourceIdentifier ;

	/**
	 * @param resourceIdentifier id of a resource under consideration
	 * @param role role of a resource under consideration
	 */
	public OIMxbrlxeNonStandardFootnoteResourceRole(String resourceIdentifier, String role) {
		// Message arguments follow the constructor order: resource identifier first, then role.
		super(
				OIMxmlExceptionMessage.nonStandardFootnoteResourceRole, 
				String.format(Messages.getString("nonStandardFootnoteResourceRole"), resourceIdentifier, role  ) // $NON-NLS-1$
		);
		this.role = role ;
		this.resourceIdentifier = resourceIdentifier ;
	}

	/**
	 * @see com.elbeno.xbrl.om.oim.errors.OIMException#getValidationReportData()
	 */
	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		final EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> answer = super.getValidationReportData();
		// Both values go into the report under ROLE and RESOURCEID, whatever the message text does
		// with them.
		answer.put (  XBRLValidationErrorReport.ErrorValueKey.ROLE,  	this.role 	) ;
		answer.put (  XBRLValidationErrorReport.ErrorValueKey.RESOURCEID,  	this.resourceIdentifier 	) ;
		return answer ;
	}

	
}
