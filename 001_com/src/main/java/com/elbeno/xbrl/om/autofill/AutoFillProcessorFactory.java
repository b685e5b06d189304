/*
 * Factory that plugs the AutoFill processor into the generic processor factory machinery; every
 * method delegates to AutoFillProcessor's static members.
 */
package com.elbeno.xbrl.om.autofill;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

/**
 * Builds the AutoFill processor component
 *
 */
public class AutoFillProcessorFactory extends XBRLProcessorFactoryBase {
	
	
	/**
	 * Delegates to AutoFillProcessor.create, so repeated calls on the same DTS return the same
	 * registered processor.
	 */
	@Override
	public AutoFillProcessor create() throws LicenseVerificationException, XBRLValidationException {		
		return AutoFillProcessor.create(theDTS);
	}

	@Override
	public String getProcessorName() {
		return AutoFillProcessor.PROCESSORNAME;
	}

	@Override
	public String getProcessorDescription() {
		return AutoFillProcessor.getDescriptionStatic();
	}
	
	@Override
	public void registerProcessorStatic() {
		AutoFillProcessor.registerProcessorStatic();		
	}

}
