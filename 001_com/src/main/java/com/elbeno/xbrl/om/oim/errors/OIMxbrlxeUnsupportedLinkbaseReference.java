/*
 * Reports a linkbase reference found in one file. The file name fills the
 * unsupportedLinkbaseReference message pattern passed to OIMException, and it is kept for the
 * report data.
 */
package com.elbeno.xbrl.om.oim.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;

import java.util.EnumMap;

/**
 * reported for a linkbase reference in the instance
 */
public class OIMxbrlxeUnsupportedLinkbaseReference extends OIMException {
	private static final long serialVersionUID = -3657207093965771310L;
	private String fileName ;
	
	/**
	 * @param fileName the file under consideration
	 */
	public OIMxbrlxeUnsupportedLinkbaseReference(String fileName) {
		super(OIMxmlExceptionMessage.unsupportedLinkbaseReference, String.format(Messages.getString("unsupportedLinkbaseReference"), fileName)  );// $NON-NLS-1$
		this.fileName = fileName ;
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		final EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> answer = super.getValidationReportData();
		// FILE is added beside the superclass PROCESSOR entry, so the report names the file that
		// held the reference.
		answer.put (  XBRLValidationErrorReport.ErrorValueKey.FILE,  	this.fileName 	) ;
		return answer ;
	}
}
