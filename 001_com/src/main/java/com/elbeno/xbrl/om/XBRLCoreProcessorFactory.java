/*
 * Builds core processors over the inherited theDTS, reports the name "XBRL21Core", and forwards
 * the description and static registration to XBRLCoreProcessor's static methods; creation passes
 * on license and validation exceptions.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

/**
 * <code>XBRLCoreProcessorFactory</code> is the factory that produces processors named "XBRL21Core".
 */
public class XBRLCoreProcessorFactory extends 	XBRLProcessorFactoryBase{


	@Override
	public XBRLCoreProcessor create() throws LicenseVerificationException,XBRLValidationException {
		return XBRLCoreProcessor.create(theDTS);
	}
	@Override
	public String getProcessorDescription() {
		
		return XBRLCoreProcessor.getDescriptionStatic();
	}

	@Override
	public String getProcessorName() {
		return "XBRL21Core";
	}

	@Override
	public void registerProcessorStatic() {
		XBRLCoreProcessor.registerProcessorStatic();
	}

	
	
	
}
