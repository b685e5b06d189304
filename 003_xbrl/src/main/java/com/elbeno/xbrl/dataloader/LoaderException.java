/*
 * Checked exception for failed loads, such as an instance document that no configured DTS matches.
 */
package com.elbeno.xbrl.dataloader;

public class LoaderException extends Exception {
	private static final long serialVersionUID = 2983879475484221192L;

	public LoaderException() {
		super();
	}

	public LoaderException(String msg) {
		super(msg);
	}

	public LoaderException(Throwable ex) {
		super(ex);
	}

	public LoaderException(String msg, Throwable ex) {
		super(msg, ex);
	}
}
