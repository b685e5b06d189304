/*
 * Connects the preferred-label processor to the factory mechanism by passing each factory call on
 * to GPLProcessor's static members.
 */
package com.elbeno.xbrl.om.gpl;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

/**
 * The factory definition to get the processor
 *
 */
public class GPLProcessorFactory extends XBRLProcessorFactoryBase {

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessorFactoryBase#create()
	 */
	@Override
	public GPLProcessor create() throws LicenseVerificationException, XBRLValidationException, XBRLInitializationException {
		// GPLProcessor.create first looks up a processor already registered on theDTS under
		// PROCESSORNAME and returns it, so repeated calls share one instance per DTS.
		return GPLProcessor.create(theDTS);
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessorFactoryBase#getProcessorName()
	 */
	@Override
	public String getProcessorName() {
		// The same name the processor registers itself under, which create uses for lookup.
		return GPLProcessor.PROCESSORNAME;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessorFactoryBase#getProcessorDescription()
	 */
	@Override
	public String getProcessorDescription() {
		// Static, so no processor instance is needed.
		return GPLProcessor.getDescriptionStatic();
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessorFactoryBase#registerProcessorStatic()
	 */
	@Override
	public void registerProcessorStatic() {
		// The delegated method has an empty body, so nothing gets registered.
		GPLProcessor.registerProcessorStatic();
	}

}
