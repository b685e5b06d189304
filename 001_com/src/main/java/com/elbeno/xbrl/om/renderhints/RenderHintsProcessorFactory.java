/*
 * Factory that hands out the RenderHintsProcessor for its DTS and takes name, description and
 * static registration from that class's static members. create returns the processor already
 * registered in theDTS when there is one, so repeated calls share one instance.
 */
package com.elbeno.xbrl.om.renderhints;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

/**
 * Factory for <strong>RS4 RenderingHints</strong> processors.
 */
public class RenderHintsProcessorFactory extends XBRLProcessorFactoryBase {
	 

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessorFactory#create()
	 */
	@Override
	public RenderHintsProcessor create() throws LicenseVerificationException, XBRLValidationException {
		// theDTS comes from the base factory; RenderHintsProcessor.create registers a new instance
		// with it when none exists.
		return RenderHintsProcessor.create(theDTS);
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessorFactory#getProcessorName()
	 */
	@Override
	public String getProcessorName() {
		return RenderHintsProcessor.PROCESSORNAME;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessorFactory#getProcessorDescription()
	 */
	@Override
	public String getProcessorDescription() {
		return RenderHintsProcessor.getDescriptionStatic();
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessorFactoryBase#registerProcessorStatic()
	 */
	@Override
	public void registerProcessorStatic() {
		RenderHintsProcessor.registerProcessorStatic();
	}
	
}
