/*
 * Builds the unresolvable role type error under code 559. It takes either ready text or a sub
 * code, whose localized pattern is formatted with the caller's data.
 */
package com.elbeno.xbrl.om.errors;

/**
 * Raised when a role type cannot be resolved. The sub code selects the message
 * that is formatted with the given data.
 */
public class XBRLValidationExceptionRoleTypeUnresolvable extends XBRLValidationException {

	/**
	 * These are the sub codes for the varargs constructor; each maps to one message key in
	 * getSubCodeMessage.
	 */
	public final static int UNDEFINED_ROLEREF 		 	= 1;
	public final static int UNDEFINED_ROLETYPE 			= 2;
	public final static int ROLE_ID_MISTMATCH        	= 3;
	public final static int INVALID_TARGET_DOCUMENT  	= 4;
	public final static int GENERAL_MESSAGE  			= 5;

	private static final long serialVersionUID = -6446927212811285929L;


	public XBRLValidationExceptionRoleTypeUnresolvable(String details) {
		super(559, details);
	}

	/**
	 * The data array becomes String.format's arguments, so their number and order must fit the
	 * chosen sub code's pattern.
	 */
	public XBRLValidationExceptionRoleTypeUnresolvable(int subCode, Object... data) {
		super(559,
				String.format(getSubCodeMessage(subCode), data));
	}

	private static String getSubCodeMessage(int subCode) {
		String msg;
		switch (subCode) {
			case UNDEFINED_ROLEREF: 
				msg = Messages.getString("XBRLValidationExceptionRoleTypeUnresolvableUNDEFINED_ROLEREF");
			break;
			case UNDEFINED_ROLETYPE:
				msg = Messages.getString("XBRLValidationExceptionRoleTypeUnresolvableUNDEFINED_ROLETYPE");
			break;
			case ROLE_ID_MISTMATCH: 
				msg = Messages.getString("XBRLValidationExceptionRoleTypeUnresolvableROLE_ID_MISTMATCH");
			break;
			case INVALID_TARGET_DOCUMENT: 
				msg = Messages.getString("XBRLValidationExceptionRoleTypeUnresolvableINVALID_TARGET_DOCUMENT");
			break;
			case GENERAL_MESSAGE: 
				msg = Messages.getString("XBRLValidationExceptionRoleTypeUnresolvableGENERAL_MESSAGE");
			break;
			// Any other value, such as 0 or 6, gives fixed text with no format specifiers, so the
			// data are dropped.
			default: msg = "Undefined error message for code " + subCode;
		}
		return msg;
	}

}
