/*
 * Checked validation exception for dimension errors, raised with code 593 and an error QName. Its
 * report data adds the processor name "XBRLDimensions" to whatever the base class supplies.
 */
package com.elbeno.xbrl.om.xdt.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;

import java.util.EnumMap;

import javax.xml.namespace.QName;

public class XDTValidationException extends XBRLValidationException {

	private static final long	serialVersionUID	= 1807466174545709244L;

	public static final String	XBRLDTE				= "http://xbrl.org/2005/xbrldt/errors";
	public static final String	XBRLDIE				= "http://xbrl.org/2005/xbrldi/errors";

	public XDTValidationException(QName qError, String message) {
		super(593, qError, message);
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		// Starts from the base map and adds the processor entry, replacing any PROCESSOR value
		// already present.
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> map = super.getValidationReportData();
		map.put(XBRLValidationErrorReport.ErrorValueKey.PROCESSOR, "XBRLDimensions");
		return map;
	}
}
