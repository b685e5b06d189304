package com.elbeno.xbrl.dts;

/**
 * Unchecked exception for failures while exploring an instance, e.g. a key the explorer does not
 * know.
 */
public class InstanceExplorerRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 2739385412064452937L;

	/**
	 * Creates an InstanceExplorerRuntimeException with the specified detail message.
	 */
	public InstanceExplorerRuntimeException(String errorMessage) {
		super(errorMessage);
	}

	/**
	 * Creates an InstanceExplorerRuntimeException with the specified detail message and cause.
	 */
	public InstanceExplorerRuntimeException(String errorMessage, Throwable throwableOfCause) {
		super(errorMessage, throwableOfCause);
	}
}
