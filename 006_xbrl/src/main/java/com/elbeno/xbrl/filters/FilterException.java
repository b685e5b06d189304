/*
 * Checked exception with a message, thrown when a filter cannot be built.
 */
package com.elbeno.xbrl.filters;

public class FilterException extends Exception {

	private static final long serialVersionUID = 1L;

	public FilterException(String str) {
		super(str);
	}
	
}
