/*
 * Plugs the table processor into the generic processor factory. Creation, name, description and
 * static registration all delegate to XBRLTableProcessor, and creation is built on the factory's
 * DTS.
 */
package com.elbeno.xbrl.om.table;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

public class XBRLTableProcessorFactory extends XBRLProcessorFactoryBase {

	@Override
	public XBRLTableProcessor create() throws LicenseVerificationException, XBRLValidationException {
		return XBRLTableProcessor.create(theDTS);
	}

	@Override
	public String getProcessorName() {
		return "XBRLTable";
	}

	
	@Override
	public String getProcessorDescription() {
		return XBRLTableProcessor.getDescriptionStatic();
	}

	@Override
	public void registerProcessorStatic() {
		XBRLTableProcessor.registerProcessorStatic();
	}
}
