/*
 * Base class for table validation errors that also maps a specification version number to its
 * error namespace URI. Subclasses build their error QName from that namespace, a local error name
 * and the xbrlte prefix, then pass it with a message to one of the two constructors. Its report
 * data is the superclass data plus a processor entry.
 */
package com.elbeno.xbrl.om.table.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport.ErrorValueKey;
import com.elbeno.xbrl.om.errors.XBRLValidationException;

import java.util.EnumMap;

import javax.xml.namespace.QName;

/**
 * Implements automatic conversion from specificationVersion to namespace.
 * 
 *
 */
public class XTValidationException extends XBRLValidationException {

	private static final long serialVersionUID = -1786996772836702675L;
	
	public static final String XBRLTE_PWD_2013_05_17="http://xbrl.org/PWD/2013-05-17/table/error";
	public static final String XBRLTE_REC_2014_03_18="http://xbrl.org/2014/table/error";
	
	public static final String XBRLTEPFX="xbrlte";
	
	/**
	 * Version 2 gives the REC namespace and version 1 gives the PWD namespace. Any other number
	 * throws IllegalArgumentException, which aborts a subclass constructor while it is still
	 * building its QName argument.
	 */
	public static String getSpecificationVersionErrorsNamespace(int specificationVersion) {
		// 2 = REC 2014-03-18, 1 = PWD 2013-05-17
		if (specificationVersion==2) return XBRLTE_REC_2014_03_18;
		if (specificationVersion==1) return XBRLTE_PWD_2013_05_17;
		throw new IllegalArgumentException("Specification version must be one of REC_2014_03_18 or PWD_2013_05_17 constants defined in the XBRLTableProcessor class");
	}
	
	/**
	 * @param errorNamespace
	 * @param message
	 */
	public XTValidationException(QName errorNamespace, String message) {
		super(583, errorNamespace, message);
	}
	

	/**
	 * @param errorNamespace
	 * @param message
	 * @param cause
	 */
	public XTValidationException(QName errorNamespace, String message,Throwable cause) {
		super(583, errorNamespace, message,cause);
	}
	

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.errors.XBRLValidationException#getQNameError()
	 */
	@Override
	public QName getQNameError() {
		return qError;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.errors.XBRLValidationException#getValidationReportData()
	 */
	@Override
	public EnumMap<ErrorValueKey, Object> getValidationReportData() {
		EnumMap<ErrorValueKey, Object> map=super.getValidationReportData();
		// EnumMap.put replaces any processor value the superclass map already held, so this
		// method's result names XBRLTable as the processor.
		map.put(ErrorValueKey.PROCESSOR, "XBRLTable");
		return map;
	}
	
}
