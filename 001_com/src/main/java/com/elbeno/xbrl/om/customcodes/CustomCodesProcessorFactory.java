/*
 * Factory that exposes the custom codes processor to the generic processor factory; create returns
 * the processor already registered on theDTS, or builds and registers one.
 */
package com.elbeno.xbrl.om.customcodes;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

public class CustomCodesProcessorFactory extends XBRLProcessorFactoryBase {
	
	@Override
	public CustomCodesProcessor create() throws LicenseVerificationException, XBRLValidationException {
		return CustomCodesProcessor.create(theDTS);
	}

	@Override
	public String getProcessorName() {
		return CustomCodesProcessor.PROCESSORNAME;
	}

	@Override
	public String getProcessorDescription() {
		return CustomCodesProcessor.getDescriptionStatic();
	}
	
	@Override
	public void registerProcessorStatic() {
		CustomCodesProcessor.registerProcessorStatic();		
	}

}
