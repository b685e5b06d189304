package com.elbeno.xbrl.util.workbooks;

/**
 * The exception used when two specified sheet point cannot define a region
 * 
 * <p>The two sheet point may not define a region when they have different name, 
 * or they are from different factories</p> 
 *
 */
public class InvalidRegionException extends SheetPointException {

	private static final long serialVersionUID = 9184809051101540176L;

	/**
	 * The top-left point is the sheet point attached to the exception.
	 */
	public InvalidRegionException(SheetPoint topleft, SheetPoint bottomright) {
		super("Sheet point "+topleft.toString()+" and Sheet point "+bottomright.toString()+" cannot define a region",topleft);
	}
}
