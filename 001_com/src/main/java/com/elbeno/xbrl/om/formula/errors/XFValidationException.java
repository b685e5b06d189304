/*
 * Base exception for XBRL Formula validation failures. It holds a QName error code built from one
 * of the namespace and prefix pairs declared here and passes it, with a description, to the
 * parent. It also tags the report data with the processor name. Subclasses choose a namespace
 * constant and a local name. The XPathException constructor instead derives the QName from the
 * Saxon error through extractErrorQNameFromException before the parent is built.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;

import java.util.EnumMap;

import javax.xml.namespace.QName;

import net.sf.saxon.trans.XPathException;

public class XFValidationException extends XBRLValidationException {

	private static final long serialVersionUID = 4996692373586887508L;

	/**
	 * Each namespace URI below is paired with the prefix used when QNames are built in it, so a
	 * subclass passes both together.
	 */
	public static final String XBRLFE = "http://xbrl.org/2008/formula/error";
	public static final String XBRLFEPFX = "xbrlfe";

	public static final String XBRLVE = "http://xbrl.org/2008/variable/error";
	public static final String XBRLVEPFX = "xbrlve";

	public static final String XQT = "http://www.w3.org/2005/xqt-errors";
	public static final String XQTPFX = "xqt-err";

	public static final String XBRLCAE = "http://xbrl.org/2008/assertion/consistency/error";
	public static final String XBRLCAEPFX = "xbrlcae";

	public static final String XBRLEAE = "http://xbrl.org/2008/assertion/existence/error";
	public static final String XBRLEAEPFX = "xbrleae";

	public static final String XBRLACFE = "http://xbrl.org/2010/filter/aspect-cover/error";
	public static final String XBRLACFEPFX = "xbrlacfe";
	
	public static final String XBRLCFIE = "http://xbrl.org/2010/custom-function/error";
	public static final String XBRLCFIEPFX = "xbrlcfie";

	public static final String XBRLMSGE = "http://xbrl.org/2010/message/error";
	public static final String XBRLMSGEPFX = "xbrlmsge";
	
	public static final String XBRLCRFE = "http://xbrl.org/2010/filter/concept-relation/error";
	public static final String XBRLCRFEPFX = "xbrlcrfe";
	
	public static final String XBRLSEVE = "http://xbrl.org/2016/assertion-severity/error";
	public static final String XBRLSEVEPFX = "seve";
	public static final String XBRLSEVE2_0 = "http://xbrl.org/2022/assertion-severity/error";
	
	/**
	 * Every constructor hands the parent the same fixed code 594 together with the QName and the
	 * text.
	 */
	public XFValidationException(QName qerror, String desc) {
		super(594, qerror, desc);
	}

	public XFValidationException(QName qerror, String desc, Throwable e) {
		super(594, qerror, desc, e);
	}

	public XFValidationException(XPathException xe) {
		super(594, extractErrorQNameFromException(xe), xe.getLocalizedMessage(), xe);
	}
	
	/**
	 * Branches are tried in order. A syntax message ending in "has not been declared" maps to
	 * XPST0081 in the XQT namespace. Otherwise the Saxon code is reused with prefix err, falling
	 * back to XBRLFE when the namespace is null and to null_local_part_error when the local part
	 * is null. For example, a null namespace with local part X gives X in XBRLFE.
	 */
	private static QName extractErrorQNameFromException(XPathException xe) {
		if (xe.getMessage().startsWith("XPath syntax error") && xe.getMessage().endsWith("has not been declared")) {
			return new QName(XQT, "XPST0081", XQTPFX);
		}
		else if (xe.getErrorCodeNamespace()!=null && xe.getErrorCodeLocalPart()!=null) {
			return new QName(xe.getErrorCodeNamespace(), xe.getErrorCodeLocalPart(), "err");
		}
		else if (xe.getErrorCodeNamespace()==null) {
			return new QName( (xe.getErrorCodeNamespace()==null? XBRLFE : xe.getErrorCodeNamespace()) , (xe.getErrorCodeLocalPart()==null? "null_local_part_error" : xe.getErrorCodeLocalPart()) , "err");
		}
		else {
			return new QName( (xe.getErrorCodeNamespace()==null? XBRLFE : xe.getErrorCodeNamespace()) , (xe.getErrorCodeLocalPart()==null? "null_local_part_error" : xe.getErrorCodeLocalPart()) , "err");
		}
	}
	
	@Override
	public QName getQNameError() {
		return qError;
	}
	
	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		// Adds or replaces the PROCESSOR entry on the map the parent builds, so every report from
		// this hierarchy names XBRLFormula.
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> msgValues = super.getValidationReportData();
		msgValues.put(XBRLValidationErrorReport.ErrorValueKey.PROCESSOR, "XBRLFormula");
		return msgValues;
	}
}
