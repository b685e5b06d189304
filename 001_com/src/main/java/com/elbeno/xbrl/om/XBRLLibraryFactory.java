/*
 * Names a custom formula function library and builds it; creation may fail license verification or
 * validation.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.XBRLRSCustomFunctionLibrary;
import com.rs.lic.LicenseVerificationException;

public interface XBRLLibraryFactory {
	public String getLibraryName();

	public XBRLRSCustomFunctionLibrary create() throws LicenseVerificationException, XBRLValidationException;

}
