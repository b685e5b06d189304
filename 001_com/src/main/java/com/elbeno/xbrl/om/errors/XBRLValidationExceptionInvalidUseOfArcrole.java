package com.elbeno.xbrl.om.errors;

import javax.xml.namespace.QName;

/**
 * Raised when an arcrole is used on a link element it may not be used on.
 */
public class XBRLValidationExceptionInvalidUseOfArcrole extends XBRLValidationException {

	private static final long serialVersionUID = 2807520424674772867L;

	/**
	 * The arcrole is the first format argument and the link name is the second, even though the
	 * parameters come in the other order.
	 */
	public XBRLValidationExceptionInvalidUseOfArcrole(QName link, String arcrole) {
        this(String.format(Messages.getString("XBRLValidationExceptionInvalidUseOfArcrole"), arcrole, qName(link))); //$NON-NLS-1$
	}
	
	/**
	 * A prebuilt message is used as it is, without the message catalogue.
	 */
	public XBRLValidationExceptionInvalidUseOfArcrole(String msg) {
		super(560, msg);
	}

}
