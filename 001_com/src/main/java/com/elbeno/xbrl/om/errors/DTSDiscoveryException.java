/*
 * Exception raised while discovering the documents of a DTS. It carries a numeric subcode whose
 * constant also indexes a localized message pattern. Each constructor turns its arguments into
 * format arguments and passes them to getMessageSubcode, which may switch to the no-reference
 * pattern and drop redundant arguments before formatting. The exception reports itself as code 501
 * with critical severity, unless its cause can supply its own report data.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.XBRLDTSDocument;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.util.URITools;

import java.net.URI;
import java.util.EnumMap;

public class DTSDiscoveryException extends Exception  implements XBRLValidationErrorReport {
	public static final int DOC_IS_NOT_XBRLDOCUMENT = 1;
	public static final int DOC_DOES_NOT_EXIST_OR_CANNOT_BE_OPENED = 2;
	public static final int METHOD_NOT_IMPLEMENTED = 3;
	public static final int NOT_LEGAL_DTS_ATEMPT_TO_INCLUDE_INSTANCE = 4;
	public static final int MISTMATCHING_LINKBASEREF_AND_LINKBASE = 5;
	public static final int INVALID_SCHEMA_IN_SCHEMAREF = 6;
	public static final int INVALID_SCHEMA_IN_INCLUDE = 7;
	public static final int SCHEMA_VALIDATION_ERROR = 8;
	public static final int SCHEMA_COMPILATION_ERROR = 9;
	public static final int EMBEDED_EXCEPTION = 10;
	public static final int INVALID_DOCUMENT_IN_LINKBASEREF = 11;
	public static final int EMBEDED_EXCEPTION_WITH_LOCATION = 12;
	public static final int EMBEDED_XBRL_VALIDATION_EXCEPTION = 13;
	public static final int DOC_DOES_NOT_LOOK_LIKE_AN_XBRLDOCUMENT = 14;
	public static final int EMBEDED_EXCEPTION_NO_REF = 15;
	public static final int INVALID_SCHEMA_IN_IMPORT = 16;
	public static final int DOC_CANNOT_ACCESS_CLIENT_ERROR_400 = 17;
	public static final int DOC_CANNOT_ACCESS_SERVER_ERROR_500 = 18;

	/**
	 * Indexed directly by subcode, so each position must match its constant's value. Index 15
	 * holds the 10B key used for EMBEDED_EXCEPTION_NO_REF, and index 0 has no constant.
	 */
	private static final String[] messages = {
			Messages.getString("DTSDiscovery.0"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.1"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.2"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.3"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.4"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.5"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.6"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.7"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.8"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.9"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.10"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.11"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.12"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.13"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.14"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.10B"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.16"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.17"), //$NON-NLS-1$
			Messages.getString("DTSDiscovery.18") //$NON-NLS-1$
	};

	/**
	 * A subcode outside 0 to 18 throws ArrayIndexOutOfBoundsException. A pattern that needs more
	 * arguments than are given makes String.format throw.
	 */
	private static String getMessageSubcode(int subCodeIn, Object... args) {
		int subCode = subCodeIn;

		// When the first two arguments are equal, the first adds nothing, so it is dropped and the
		// no-reference pattern is used. For example (a, a, type, text) becomes (a, type, text)
		// under code 15.
		if (subCode == EMBEDED_EXCEPTION &&
				args.length > 2 && args[0].equals(args[1])) {
			subCode = EMBEDED_EXCEPTION_NO_REF;
			Object[] newArgs = new Object[args.length - 1];
			System.arraycopy(args, 1, newArgs, 0, newArgs.length);
			args = newArgs;
		}

		// A four-argument no-reference call whose second argument is the no-parent text drops that
		// text, so (file, no-parent, type, text) becomes (file, type, text).
		if (subCode == EMBEDED_EXCEPTION_NO_REF &&
				args.length == 4 && args[1].equals(Messages.getString("DTSDiscovery.A"))) { //$NON-NLS-1$
			Object[] newArgs = new Object[3];
			newArgs[0] = args[0];
			newArgs[1] = args[2];
			newArgs[2] = args[3];
			args = newArgs;
		}

		return String.format(messages[subCode], args);
	}

	private static final long serialVersionUID = -2987271079866467677L;
	private final int subCode;

	/**
	 * The document URI is made relative to its container before it is formatted.
	 */
	public DTSDiscoveryException(int subCodeIn, XMLDocumentURI doc) {
		this(subCodeIn, doc.getContainer().getRelativeURI(doc.getDocumentURI()));
	}

	public DTSDiscoveryException(int subCodeIn, URI href) {
		super(getMessageSubcode(subCodeIn, href));
		this.subCode = subCodeIn;
	}

	public DTSDiscoveryException(int subCodeIn) {
		super(getMessageSubcode(subCodeIn));
		this.subCode = subCodeIn;
	}

	public DTSDiscoveryException(int subCodeIn, Object... toLoc) {
		super(getMessageSubcode(subCodeIn, toLoc));
		this.subCode = subCodeIn;
	}

	/**
	 * The format arguments are line, column, location, parent description, cause class and cause
	 * message. When a parent is given, the location is made relative to that parent's container.
	 */
	public DTSDiscoveryException(int subCodeIn, Throwable cause, XBRLDTSDocument parent, URI href, int line,
			int column) {
		super(getMessageSubcode(subCodeIn,
				line,
				column,
				parent == null ? href : parent.getContainer().getRelativeURI(href),
				parent == null ? messageNoParent() : messageWithParent(parent),
				cause.getClass().getCanonicalName(),
				cause.getLocalizedMessage()),
				cause);
		this.subCode = subCodeIn;
	}

	private static final String messageNoParent() {
		return Messages.getString("DTSDiscovery.A"); //$NON-NLS-1$
	}

	private static final String messageWithParent(Object parent) {
		return parent instanceof XBRLDocument
				? ((XBRLDocument) parent).getContainer()
						.getRelativeURI(((XBRLDocument) parent).getDocumentURI()).toString()
				: messageNoParent();
	}

	/**
	 * The message uses the no-reference pattern only for EMBEDED_EXCEPTION with no parent, and the
	 * EMBEDED_EXCEPTION pattern otherwise, while subCodeIn is still stored as the subcode. With a
	 * null parent the second argument is the no-parent text, so getMessageSubcode cuts the four
	 * arguments to three.
	 */
	public DTSDiscoveryException(int subCodeIn, Throwable cause, XBRLDTSDocument parent, String href) {
		super(getMessageSubcode(
				subCodeIn == EMBEDED_EXCEPTION && parent == null ? EMBEDED_EXCEPTION_NO_REF : EMBEDED_EXCEPTION,
				parent == null ? URITools.fileName(href) : parent.getContainer().getRelativeURI(href),
				(parent instanceof XMLDocumentURI)
						? ((XMLDocumentURI) parent).getContainer()
								.getRelativeURI(((XMLDocumentURI) parent).getDocumentURI()).toString()
						: messageNoParent(),
				cause.getClass().getCanonicalName(),
				cause.getLocalizedMessage()),
				cause);
		this.subCode = subCodeIn;
	}

	public DTSDiscoveryException(int subCodeIn, Throwable cause, URI schemaLocationEntry) {
		super(getMessageSubcode(subCodeIn,
				cause.getLocalizedMessage(),
				schemaLocationEntry),
				cause);
		this.subCode = subCodeIn;
	}

	public int getCode() {
		return 501;
	}

	public int getSubCode() {
		return subCode;
	}

	/**
	 * Delegates to the cause when it implements XBRLValidationErrorReport, so a nested report is
	 * passed up unchanged. Otherwise it builds a report under processor XBRL21Core.
	 */
	@Override
	public EnumMap<ErrorValueKey, Object> getValidationReportData() {

		Throwable c = getCause();
		if (c != this && c instanceof XBRLValidationErrorReport) {
			return ((XBRLValidationErrorReport) c).getValidationReportData();
		}
		EnumMap<ErrorValueKey, Object> ret = new EnumMap<>(ErrorValueKey.class);
		ret.put(ErrorValueKey.PROCESSOR, "XBRL21Core"); //$NON-NLS-1$
		ret.put(ErrorValueKey.CODE, Integer.valueOf(getCode()));
		ret.put(ErrorValueKey.SUB_CODE, Integer.valueOf(getSubCode()));
		ret.put(ErrorValueKey.MESSAGE1, getMessage());
		ret.put(ErrorValueKey.SEVERITY_ENUM, ErrorSeverity.CRITICAL);
		return ret;
	}

}
