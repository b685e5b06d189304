/*
 * Reports an unsupportedXmlBase error for one file. The file name fills that key's message pattern
 * for OIMException, and it is kept so the report can list it under FILE.
 */
package com.elbeno.xbrl.om.oim.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;

import java.util.EnumMap;

/**
 * reported for use of xml:base
 */
public class OIMxbrlxeUnsupportedXmlBase extends OIMException {
	private static final long serialVersionUID = -1972363572167023632L;
	private String fileName ;
	

	public OIMxbrlxeUnsupportedXmlBase(String fileName) {
		super(OIMxmlExceptionMessage.unsupportedXmlBase, String.format(Messages.getString("unsupportedXmlBase"), fileName)  );// $NON-NLS-1$
		this.fileName = fileName ;
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		final EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> answer = super.getValidationReportData();
		// The map comes back from the superclass with PROCESSOR already set.
		answer.put (  XBRLValidationErrorReport.ErrorValueKey.FILE,  	this.fileName 	) ;
		return answer ;
	}
}
