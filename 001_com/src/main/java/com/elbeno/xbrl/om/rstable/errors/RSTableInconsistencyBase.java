/*
 * Shared base for the RSTable errors: subclasses supply a QName in this namespace and prefix plus
 * a message, and their report data is tagged with the RSTable processor.
 */
package com.elbeno.xbrl.om.rstable.errors;

import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;

import java.util.EnumMap;

import javax.xml.namespace.QName;

public abstract class RSTableInconsistencyBase extends XBRLInconsistency {

	public static final String namespaceErrors = "http://www.reportingstandard.com/2017/RSTable/error";
	public static final String prefixErrors = "rstablee";
	
	
	public RSTableInconsistencyBase(QName errorCode, String explanation) {
		super(780, errorCode, explanation);
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		// Starts from the parent's map, and put replaces any PROCESSOR value the parent already
		// set.
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> map = super.getValidationReportData();
		// ADD OUR PROCESSOR
		map.put(XBRLValidationErrorReport.ErrorValueKey.PROCESSOR, "RSTable");
		return map;
	}



}
