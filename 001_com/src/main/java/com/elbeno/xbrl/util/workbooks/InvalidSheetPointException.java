package com.elbeno.xbrl.util.workbooks;

/**
 * Designed to be thrown when an attempt to create a sheet point fails because the input string cannot represent one
 */
public class InvalidSheetPointException extends SheetPointException {

	private static final long serialVersionUID = 3026700104772775308L;
	/**
	 * The rejected coordinate text becomes the exception message.
	 */
	public InvalidSheetPointException(String coord,SheetPoint sp) {
		super(coord,sp);
	}

}
