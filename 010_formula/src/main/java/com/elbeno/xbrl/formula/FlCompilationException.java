/*
 * Checked exception for failures while compiling formula parts; its four constructors pass
 * straight through to those of Exception.
 */
package com.elbeno.xbrl.formula;

public class FlCompilationException extends Exception {
	
	private static final long serialVersionUID = 6653135791940305854L;

	public FlCompilationException ()
	{
		super();
	}
	
	public FlCompilationException (String message)
	{
		super(message);
	}
	
	public FlCompilationException (String message, Throwable cause)
	{
		super(message,cause);
	}
	
	public FlCompilationException (Throwable cause)
	{
		super(cause);
	}
}
