/*
 * Exposes the OIM processor to the generic processor factory: create() delegates to
 * OIMProcessor.create with the factory's container, so repeated calls on one container return the
 * same reset instance, and the name, description and static registration come from the processor's
 * static members.
 */
package com.elbeno.xbrl.om.oim;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

public class OIMProcessorFactory extends XBRLProcessorFactoryBase {

	@Override
	public OIMProcessor create() throws LicenseVerificationException, XBRLValidationException, XBRLInitializationException {
		return OIMProcessor.create(this.theDTS);
	}

	@Override
	public String getProcessorName() {
		return OIMProcessor.PROCESSORNAME ;
	}

	@Override
	public String getProcessorDescription() {
		return OIMProcessor.getDescriptionStatic() ;
	}

	@Override
	public void registerProcessorStatic() {
		OIMProcessor.registerProcessorStatic() ;
	}

}
