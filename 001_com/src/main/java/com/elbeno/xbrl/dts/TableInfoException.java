/*
 * Checked exception that TableInfo.process throws, with a message, a cause or both, when role
 * types or presentation trees cannot form a cross table.
 */
package com.elbeno.xbrl.dts;

/**
 * Generic exception thrown on TableInfo processing
 *
 */
public class TableInfoException extends Exception {
	private static final long serialVersionUID = 800474217187784197L;
	
	public TableInfoException(){
		super();
	}		
	
	public TableInfoException(String what){
		super( what );
	}
	
	public TableInfoException(Throwable e){
		super( e );
	}
	
	public TableInfoException(String what, Throwable e){
		super( what, e );
	}

}
