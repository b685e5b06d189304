/*
 * Wraps a license verification failure for one file under code 504.
 */
package com.elbeno.xbrl.om.errors;

import com.rs.lic.LicenseVerificationException;

public class XBRLValidationExceptionEncapsulateLicenseVerificationException extends XBRLValidationException {

	public XBRLValidationExceptionEncapsulateLicenseVerificationException (LicenseVerificationException exc, String file)
	{
		// Only the file name fills the template; the verification exception is passed along with
		// it to the base class.
		super (504, String.format (Messages.getString("LicenseValidationExceptionForFile"), file), exc); //$NON-NLS-1$
	}

	private static final long serialVersionUID = -2483190926653263544L;

}
