package com.elbeno.xbrl.om;

import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

/**
 * The Interface <code>XBRLCompilableProcessor</code> is a plug-in processor whose resources can be compiled.
 */

public interface XBRLCompilableProcessor extends XBRLPlugInProcessor {
    
	/**
	 * Compile resources.
	 *
	 * @return the validation report
	 */
	public XBRLValidationReport compileResources();
	
	/**
	 * Frees resources that are no longer needed.
	 */
	public void freeUnnecessary() throws LicenseVerificationException,XBRLValidationException;

}
