package com.elbeno.xbrl.util.workbooks;

/**
 * Generic exception defined as a pair: reference to the sheetpoint that generates the exception + message
 */
public abstract class SheetPointException extends Exception {
	private static final long serialVersionUID = 7069861811701333577L;
	/**
	 * The point the error refers to, as given to the constructor.
	 */
	private SheetPoint sp;
	
	public SheetPointException(String s,SheetPoint sp,Throwable t) {
		super(s,t);
		this.sp=sp;
	}
	public SheetPointException(String s,SheetPoint sp) {
		super(s);
		this.sp=sp;
	}
	
	public SheetPoint getSheetPoint()
	{
		return sp;
	}
}
