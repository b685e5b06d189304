/*
 * Abstract base for DTS inconsistency reports, pairing a numeric code with a message and an
 * optional QName. Codes are grouped by the constants below. Equality and hashing use only code and
 * message, while ordering also ranks by QName. The report data exports code, message and QName
 * under the XBRL21Core processor name.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.util.XMLTools;

import java.text.Collator;
import java.util.EnumMap;

import javax.xml.namespace.QName;

/*
 * Element in DTS with inconsistency
 */
public abstract class XBRLInconsistency implements Comparable<XBRLInconsistency>, XBRLValidationErrorReport {
	private String message;
	private int code;
	/**
	 * Protected so subclasses can set it; it stays null when the two-argument constructor is used.
	 */
	protected QName qCode;

	public static final int CALCULATION_MISTMATCH = 600;
	public static final int CALCULATION_RULE_SKIPPED_BY_DUPLICATE = 601;
	public static final int CALCULATION_COMPARISON_OF_NUMBER_WITH_ZERO_PRECISION_ZERO = 602;
	public static final int CALCULATION_INCONSISTENCY_PERIOD_TYPES_MISTMATCH = 603;
	public static final int CALCULATION_CIRCULAR = 604;
	public static final int URI_IS_NOT_ABSOLUTE = 610;
	public static final int XML_WARNING = 620;
	public static final int NUMBER_ROUNDED_TO_PRECISION_ZERO = 630;
	public static final int DTS_DISCOVERY_FILE_NAME_DIFFERS = 640;
	public static final int UNLICENSED_PROCESSOR = 650;
	public static final int HARDCODED_HACK = 666;
	public static final int FORMULA_FACT_VARIABLE_FILTER_XPATH_EXCEPTION = 670;
	/**
	 * Derived codes: 671 here and 672 for the next one; UTR_INCONSISTENCY also equals 672, so code
	 * alone cannot tell those two apart.
	 */
	public static final int FORMULA_GENERAL_VARIABLE_FILTER_XPATH_EXCEPTION = FORMULA_FACT_VARIABLE_FILTER_XPATH_EXCEPTION + 1;
	public static final int FORMULA_INCONSISTENCY_ON_XFI_FUNCION = FORMULA_GENERAL_VARIABLE_FILTER_XPATH_EXCEPTION + 1;
	public static final int UTR_INCONSISTENCY = FORMULA_INCONSISTENCY_ON_XFI_FUNCION;

	public static final int FRTA_INCONSISTENCY_BASE = 700;
	public static final int ESEF_INCONSISTENCY_BASE = 710;

	public static final int RSCHTQ_INCONSISTENCY_BASE = 750;
	public static final int RSTABLE_INCONSISTENCY_BASE = 780;

	public static final int ASSERTION_EVALUATION_FAILED = 680;

	/**
	 * @param code  code of incosistency
	 * @param msg error message
	 * 
	 */
	public XBRLInconsistency(int code,String msg) {
		this.message=msg;
		this.code=code;
		this.qCode=null;
	}


	/**
	 * @param code <code>Code</code> of the inconsistency
	 * @param locCode <code>QName</code> of the inconsistency, or <code>null</code>
	 * @param msg error message
	 */
	public XBRLInconsistency(int code, QName locCode, String msg) {
		this.message=msg;
		this.qCode=locCode;
		this.code=code;
	}


	public QName getQNameCode() {
		return qCode;
	}

	/**
	 * @return the msg
	 */
	public String getMessage() {
		return message;
	}


	public String getLocalizedMessage() {
		return getMessage();
	}


	/**
	 * @return the code
	 * 
	 */
	public int getCode() {
		return code;
	}



	/**
	 * Leaves out qCode, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + code;
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses instanceof, so instances of different subclasses with the same code and message are
		// equal; such equal objects can still compare non-zero when their QNames differ.
		if (!(obj instanceof XBRLInconsistency)) {
			return false;
		}
		XBRLInconsistency other = (XBRLInconsistency) obj;
		if (code != other.code)
			return false;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		return true;
	}


	/**
	 * Compares code first (600 sorts before 604 whatever the messages), then a null QName before a
	 * non-null one, then QNames by XMLTools' comparator, and finally messages by the
	 * default-locale Collator, with "(null)" standing in for a missing message.
	 */
	@Override
	public int compareTo(XBRLInconsistency o) {
		int sc;
		sc = Integer.compare(this.code, o.code);
		if (sc != 0) {
			return sc;
		}
		if (this.qCode != null) {
			if (o.qCode == null) {
				return 1;
			}
			sc = XMLTools.QNameComparatorINSTANCE.compare(this.qCode, o.qCode);
			if (sc != 0) {
				return sc;
			}
		} else {
			if (o.qCode != null) {
				return -1;
			}
		}
		return Collator.getInstance().compare((this.message == null) ? "(null)" : this.message, //$NON-NLS-1$
						(o.message == null) ? "(null)" : o.message); //$NON-NLS-1$
	}


	@Override
	public EnumMap<ErrorValueKey, Object> getValidationReportData() {
		EnumMap<ErrorValueKey,Object> evm = new EnumMap<ErrorValueKey,Object>(ErrorValueKey.class);
		evm.put(ErrorValueKey.CODE, Integer.valueOf(getCode()));
		evm.put(ErrorValueKey.MESSAGE1, getMessage());
		evm.put(ErrorValueKey.QNAME, XMLTools.jClarkNoPrefix(getQNameCode()));
		evm.put(ErrorValueKey.PROCESSOR, "XBRL21Core");
		return evm;
	}
}
