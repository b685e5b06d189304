/*
 * Base runtime exception for dimension errors. It keeps the QName that identifies the error. It
 * also hands its base class a validation exception with code 593 and an "XDT Error: " prefixed
 * copy of the message. Subclasses use the static helpers to render QNames and container types
 * inside their messages.
 */
package com.elbeno.xbrl.om.xdt.errors;

import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;

import javax.xml.namespace.QName;

public class XDTRuntimeException extends XBRLRuntimeException {

	public static final String	XBRLDTE	= "http://xbrl.org/2005/xbrldt/errors";
	public static final String	XBRLDIE	= "http://xbrl.org/2005/xbrldi/errors";

	private QName				qError	= null;

	private static final long	serialVersionUID	= 1807466174545709244L;

	public XDTRuntimeException(QName qError, String message) {
		super(message, new XBRLValidationException(593, "XDT Error: " + message));
		this.qError = qError;
	}

	public QName getQNameError() {
		return qError;
	}

	/**
	 * Gives prefix:local, or only the local part when the prefix is empty; for example
	 * xbrli:segment versus segment. The namespace URI is never included.
	 */
	protected static String getQNameString(QName qName) {
		StringBuilder sb = new StringBuilder();
		if (!qName.getPrefix().isEmpty()) {
			sb.append(qName.getPrefix());
			sb.append(":");

		}
		sb.append(qName.getLocalPart());
		return sb.toString();
	}

	/**
	 * Maps container codes 0, 3 and 4 to the localized default, segment and scenario names. Any
	 * other code yields the literal "Error".
	 */
	protected static String getContainerName(int contType) {
		switch (contType) {
		case 0:
			return Messages.getString("ContainerDefault");
		case 3:
			return Messages.getString("ContainerSegment");
		case 4:
			return Messages.getString("ContainerScenario");
		default:
			return "Error";
		}
	}
}// End of XDTRuntimeException
