package com.elbeno.xbrl.dataloader;

/**
 * Exception thrown when the loader configuration file that is trying to load is
 * wrong.
 */
public class LoaderConfigurationFileException extends Exception {
	/**
	 * Keep this id unchanged so serialized instances of this exception stay compatible.
	 */
	private static final long serialVersionUID = 5400911105203485603L;

	public LoaderConfigurationFileException() {
		super();
	}

	public LoaderConfigurationFileException(String msg) {
		super(msg);
	}

	public LoaderConfigurationFileException(Throwable ex) {
		super(ex);
	}

	public LoaderConfigurationFileException(String msg, Throwable ex) {
		super(msg, ex);
	}

}
