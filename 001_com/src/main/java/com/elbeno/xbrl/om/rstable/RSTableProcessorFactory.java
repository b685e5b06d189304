/*
 * Plugs RSTableProcessor into the processor-factory mechanism. create returns the processor
 * already registered on the factory's DTS or builds and registers one. The name, description and
 * static registration delegate to RSTableProcessor's static members.
 */
package com.elbeno.xbrl.om.rstable;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

public class RSTableProcessorFactory extends XBRLProcessorFactoryBase {

	@Override
	public RSTableProcessor create() throws LicenseVerificationException,
			XBRLValidationException {
		return RSTableProcessor.create(theDTS);
	}


	@Override
	public String getProcessorName() {
		return RSTableProcessor.PROCESSORNAME;
	}


	@Override
	public String getProcessorDescription() {
		return RSTableProcessor.getDescriptionStatic();
	}


	@Override
	public void registerProcessorStatic() {
		RSTableProcessor.registerProcessorStatic();
	}


}
