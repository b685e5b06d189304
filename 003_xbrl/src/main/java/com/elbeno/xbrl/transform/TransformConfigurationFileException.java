package com.elbeno.xbrl.transform;

/**
 * An exception for an error in a transformation configuration file
 * 
 *
 */
public class TransformConfigurationFileException extends Exception {

	/**
	 * serial version id
	 */
	private static final long serialVersionUID = -8558979874306340176L;

	/**
	 * Constructor without message
	 */
	public TransformConfigurationFileException() {}

	/**
	 * Constructor with a String message
	 * @param message
	 */
	public TransformConfigurationFileException(String message) {
		super(message);
	}

	/**
	 * Constructor with another Trowable
	 * @param cause
	 */
	public TransformConfigurationFileException(Throwable cause) {
		// Throwable(Throwable) makes the message cause.toString(), or null when cause is null.
		super(cause);
	}

	/**
	 * Constructor with another Trowable and a String message
	 * @param message
	 * @param cause
	 */
	public TransformConfigurationFileException(String message, Throwable cause) {
		// The message is kept as given and not derived from the cause.
		super(message, cause);
	}

}
