package com.elbeno.xbrl.dts;

/**
 * This class is used to report an exception when building an instance.<br>
 */
public class InstanceBuilderException extends Exception {
	/**
	 * This is a checked exception, so callers of buildConcepts must handle it. It is thrown when
	 * the instance lacks an instant or a duration context.
	 */
	private static final long serialVersionUID = -4540014788691597569L;

	/**
	 * Creates an InstanceBuilderException with no detail message.
	 */
	public InstanceBuilderException() {
		super();
	}

	/**
	 * Creates an InstanceBuilderException with the specified detail message.
	 * 
	 * @param errorMessage
	 *            the detailed error message
	 */
	public InstanceBuilderException(String errorMessage) {
		super(errorMessage);
	}

	/**
	 * Creates an InstanceBuilderException when caused by another <CODE>Throwable</CODE>.
	 * 
	 * @param throwableOfCause
	 *            the <CODE>Throwable</CODE> which caused this exception
	 */
	public InstanceBuilderException(Throwable throwableOfCause) {
		// As with Exception, the detail message becomes the cause's toString, or null when the
		// cause is null.
		super(throwableOfCause);
	}

	/**
	 * Creates an InstanceBuilderException with the specified detail message and cause.
	 * 
	 * @param errorMessage
	 *            the detailed error message
	 * @param throwableOfCause
	 *            the <CODE>Throwable</CODE> which caused this exception
	 */
	public InstanceBuilderException(String errorMessage, Throwable throwableOfCause) {
		super(errorMessage, throwableOfCause);
	}


}
