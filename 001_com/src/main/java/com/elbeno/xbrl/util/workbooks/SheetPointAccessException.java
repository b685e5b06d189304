package com.elbeno.xbrl.util.workbooks;

/**
 * Exception designed to be used whenever a cell access error is encountered
 */
public class SheetPointAccessException extends SheetPointException {

	private static final long serialVersionUID = 5128193062406755692L;
	
	public SheetPointAccessException(String s, SheetPoint sp) {
		super(s,sp);
	}
	/**
	 * Keeps the underlying failure as the cause.
	 */
	public SheetPointAccessException(String s, SheetPoint sp, Throwable t) {
		super(s,sp,t);
	}
}
