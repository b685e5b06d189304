/*
 * Saxon XPath exception that also supplies validation report data, so iXBRL errors can travel
 * through XPath evaluation and still be reported as structured entries. Each constructor only
 * forwards to the matching XPathException constructor; the report map is built when asked for.
 */
package com.elbeno.xbrl.om.ixbrl.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;

import java.util.EnumMap;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public class IXBRLXPathException extends XPathException implements XBRLValidationErrorReport {

	private static final long serialVersionUID = -5436172035182562469L;

	public IXBRLXPathException(String message) {
		super(message);
	}

	public IXBRLXPathException(Throwable cause) {
		super(cause);
	}

	public IXBRLXPathException(String message, Throwable cause) {
		super(message, cause);
	}

	public IXBRLXPathException(String message, SourceLocator loc) {
		super(message, loc);
	}

	public IXBRLXPathException(String message, String errorCode) {
		super(message, errorCode);
	}

	public IXBRLXPathException(String message, SourceLocator loc, Throwable cause) {
		super(message, loc, cause);
	}

	public IXBRLXPathException(String message, String errorCode, XPathContext context) {
		super(message, errorCode, context);
	}

	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		// A fresh EnumMap is made on every call, so subclasses such as the fact exception can add
		// or replace keys without affecting any other report.
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> temp = new EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object>(XBRLValidationErrorReport.ErrorValueKey.class);
		
		// create the default output
		
		temp.put(XBRLValidationErrorReport.ErrorValueKey.MESSAGE1, getMessage());
		// CRITICAL is the default severity here; subclasses may overwrite it in the returned map.
		temp.put(XBRLValidationErrorReport.ErrorValueKey.SEVERITY_ENUM, XBRLValidationErrorReport.ErrorSeverity.CRITICAL);
		temp.put(XBRLValidationErrorReport.ErrorValueKey.PROCESSOR, "iXBRL");
		
		return temp;
	}


}
