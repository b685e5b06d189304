/*
 * Exposes the auto-calculation processor to the processor factory framework. create passes the
 * inherited container theDTS to the processor's static create, which returns the processor already
 * registered on that container or builds and registers one; the other methods delegate to static
 * members.
 */
package com.elbeno.xbrl.om.instance.autocalculation;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

/**
 * Instance auto-calculation processor factory.
 */
public class AutoCalculationProcessorFactory extends XBRLProcessorFactoryBase {

	@Override
	public AutoCalculationProcessor create() throws LicenseVerificationException, XBRLValidationException {
			return AutoCalculationProcessor.create(theDTS);
	}

	@Override
	public String getProcessorName() {
		return AutoCalculationProcessor.PROCESSORNAME;
	}

	@Override
	public String getProcessorDescription() {
		return AutoCalculationProcessor.getDescriptionStatic();
	}

	@Override
	public void registerProcessorStatic() {
		AutoCalculationProcessor.registerProcessorStatic();
	}
}
