package com.elbeno.xbrl.pojo;

/**
 * Thrown when building or storing the database objects of a DTS fails.
 */
public class XBRLPojoGenerationException extends Exception {

	private static final long serialVersionUID = -5036114598307201093L;

	public XBRLPojoGenerationException(String message) {
		super(message);
	}

	public XBRLPojoGenerationException(Throwable cause) {
		super(cause);
	}

	public XBRLPojoGenerationException(String message, Throwable cause) {
		super(message, cause);
	}

}
