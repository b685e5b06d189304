package com.elbeno.xbrl.om.errors;

public class XBRLValidationExceptionURIMustBeAbsolute extends XBRLValidationException{

	private static final long serialVersionUID = 4821846344494590931L;

	/**
	 * Raised when a URI that must be absolute is not.
	 * 
	 * @param uri
	 */
	public XBRLValidationExceptionURIMustBeAbsolute(String uri) {
		// The URI string is placed into the message unchanged. The code is 598.
		super(
				598,
				String.format(
						Messages.getString("XBRLValidationExceptionURIMustBeAbsolute"),
						uri
				)
		);
	}

}
