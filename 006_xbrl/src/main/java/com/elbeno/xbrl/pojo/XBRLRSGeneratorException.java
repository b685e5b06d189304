package com.elbeno.xbrl.pojo;

/**
 * Thrown when building the XBRL object model from stored database objects fails.
 */
public class XBRLRSGeneratorException extends Exception {

	private static final long serialVersionUID = 6623519842137460025L;

	public XBRLRSGeneratorException(String message) {
		super(message);
	}

	public XBRLRSGeneratorException(Throwable cause) {
		super(cause);
	}

	public XBRLRSGeneratorException(String message, Throwable cause) {
		super(message, cause);
	}

}
