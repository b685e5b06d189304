/*
 * Registers the calculation 1.1 processor with the shared factory base under the name "calc11".
 * create builds a C11Processor over the DTS field inherited from the base, while the description
 * and static registration calls pass straight to C11Processor's static methods.
 */
package com.elbeno.xbrl.om.c11;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

public class C11ProcessorFactory extends XBRLProcessorFactoryBase {

	public C11ProcessorFactory() {
	}

	@Override
	public C11Processor create() throws LicenseVerificationException, XBRLValidationException, XBRLInitializationException {
		return C11Processor.create(theDTS);
	}

	@Override
	public String getProcessorName() {
		return "calc11";
	}

	@Override
	public String getProcessorDescription() {
		return C11Processor.getDescriptionStatic();
	}
	
	@Override
	public void registerProcessorStatic() {
		C11Processor.registerProcessorStatic();
	}

}
