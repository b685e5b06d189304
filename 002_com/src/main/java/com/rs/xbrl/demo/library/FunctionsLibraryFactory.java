package com.rs.xbrl.demo.library;

import com.elbeno.xbrl.om.XBRLLibraryFactory;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.XBRLRSCustomFunctionLibrary;
import com.rs.lic.LicenseVerificationException;

/**
 * This is a sample class to show the way that Custom function libraries can be plugged into the processor.
 * It creates the <code>CustomFunctionLibrary</code>.
 */
public class FunctionsLibraryFactory implements XBRLLibraryFactory {
	public FunctionsLibraryFactory() {
		super();
	}
	@Override
	public String getLibraryName() {
		// Name under which this factory identifies the library.
		return "SampleCustomLibrary";
	}
	@Override
	public XBRLRSCustomFunctionLibrary create() throws LicenseVerificationException, XBRLValidationException {
		// Each call builds a new library instance.
		return new CustomFunctionLibrary();
	}

}
