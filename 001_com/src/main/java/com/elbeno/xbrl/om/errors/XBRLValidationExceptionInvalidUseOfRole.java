package com.elbeno.xbrl.om.errors;

import javax.xml.namespace.QName;

/**
 * Raised when a role is used on an element it may not be used on.
 */
public class XBRLValidationExceptionInvalidUseOfRole extends XBRLValidationException {

	private static final long serialVersionUID = -2921852222447970714L;

	/**
	 * The link is given as a QName here, while the overload below takes it as a plain string. Both
	 * produce code 559.
	 */
	public XBRLValidationExceptionInvalidUseOfRole(QName link, String role) {
        this(String.format(Messages.getString("XBRLValidationExceptionInvalidUseOfRole"), role, qName(link))); //$NON-NLS-1$
	}
	
	/**
	 * This uses the template key ending in "2" and keeps role first, link second, the same order
	 * as its parameters.
	 */
	public XBRLValidationExceptionInvalidUseOfRole(String role, String link) {
        this(String.format(Messages.getString("XBRLValidationExceptionInvalidUseOfRole2"), role, link)); //$NON-NLS-1$
	}
	
	/**
	 * This is private, so every message goes through one of the two catalogue templates. It shares
	 * code 559 with XBRLValidationExceptionRoleTypeUnresolvable.
	 */
	private XBRLValidationExceptionInvalidUseOfRole(String msg) {
		super(559, msg);
	}

}
