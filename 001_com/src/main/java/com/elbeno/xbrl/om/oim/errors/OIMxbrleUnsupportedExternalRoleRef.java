/*
 * Reports an unsupportedExternalRoleRef error for one file. The constructor fills that key's
 * message pattern with the file name for OIMException, and keeps the name for the report data.
 */
package com.elbeno.xbrl.om.oim.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;

import java.util.EnumMap;

/**
 * reported for a role reference to an external file
 */
public class OIMxbrleUnsupportedExternalRoleRef extends OIMException {
	private static final long serialVersionUID = -4106465867955445290L;
	private String fileName ;
	
	/**
	 * @param fileName the file under consideration
	 */
	public OIMxbrleUnsupportedExternalRoleRef(String fileName) {
		super(OIMxmlExceptionMessage.unsupportedExternalRoleRef, String.format(Messages.getString("unsupportedExternalRoleRef"), fileName)  );// $NON-NLS-1$
		this.fileName = fileName ;
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		final EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> answer = super.getValidationReportData();
		// The superclass map already holds PROCESSOR "oim"; FILE is added on top of it.
		answer.put (  XBRLValidationErrorReport.ErrorValueKey.FILE,  	this.fileName 	) ;
		return answer ;
	}
}
