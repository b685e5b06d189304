/*
 * Reports a typed dimension with complex content in a context. The constructor formats the message
 * with the context id first and the dimension name second, and keeps both values for the report
 * data.
 */
package com.elbeno.xbrl.om.oim.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.util.XMLTools;

import java.util.EnumMap;

import javax.xml.namespace.QName;

/**
 * reported for a typed dimension with complex content
 */
public class OIMxbrlxeUnsupportedComplexTypedDimension extends OIMException {
	private static final long serialVersionUID = 971114814830443911L;
	private QName dimName;
	private String contextId;

	public OIMxbrlxeUnsupportedComplexTypedDimension(QName dimName,String contextId) {
		// The pattern arguments run context id, then dimension name, so the looked-up pattern must
		// expect them in that order.
		super(
				OIMxmlExceptionMessage.unsupportedComplexTypedDimension, 
				String.format(Messages.getString("unsupportedComplexTypedDimension"), contextId, XMLTools.qnameToString3(dimName) ) // $NON-NLS-1$
		);
		this.contextId = contextId;
		this.dimName = dimName;
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		final EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> answer = super.getValidationReportData();
		// The report stores the dimension through XMLTools.jClarkNoPrefix, a different rendering
		// from the qnameToString3 used in the message text.
		answer.put (  XBRLValidationErrorReport.ErrorValueKey.DIMENSION,  	 XMLTools.jClarkNoPrefix(this.dimName)	) ;
		answer.put (  XBRLValidationErrorReport.ErrorValueKey.CONTEXTID1,  	this.contextId 	) ;
		return answer ;
	}
}
