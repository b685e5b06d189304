package com.elbeno.xbrl.om.table.errors;

import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;

/**
 * Runtime exception raised by the table processor.
 * 
 *
 */
public class XTRuntimeException extends XBRLRuntimeException {

	private static final long serialVersionUID = 7799164313183591312L;

	/**
	 * @param message
	 * @param cause
	 */
	public XTRuntimeException(String message, XBRLInconsistency cause) {
		// There is one constructor per cause type and no general Throwable form, so only these
		// three exception kinds can be wrapped.
		super(message, cause);
	}
	
	/**
	 * @param message
	 * @param cause
	 */
	public XTRuntimeException(String message, XBRLSerializationException cause) {
		super(message, cause);
	}
	
	/**
	 * @param message
	 * @param cause
	 */
	public XTRuntimeException(String message, XBRLValidationException cause) {
		super(message, cause);
	}

}
