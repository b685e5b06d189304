/*
 * Checked exception for mapping failures; MapEngine throws it wrapping a
 * MapConfigurationFileException as its cause.
 */
package com.elbeno.xbrl.mapper;

public class MapException extends Exception {
	private static final long serialVersionUID = -1875320845772209249L;

	public MapException() {
		super();
	}

	public MapException(String message) {
		super(message);
	}

	public MapException(Throwable cause) {
		super(cause);
	}

	public MapException(String message, Throwable cause) {
		super(message, cause);
	}

}
