/*
 * Plugs the EFM processor into the generic processor-factory base. create builds an EFMProcessor
 * from the theDTS field inherited from the base class, while the description and registration
 * methods hand off to EFMProcessor's static methods.
 */
package com.elbeno.xbrl.adins.efm;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

public class EFMProcessorFactory extends XBRLProcessorFactoryBase
{
	public EFMProcessorFactory()
	{

	}

	@Override
	public EFMProcessor create() throws LicenseVerificationException,
			XBRLValidationException
	{
		return EFMProcessor.create(theDTS);
	}

	@Override
	public String getProcessorName()
	{
		// The fixed name "EFM" identifies this kind of processor.
		return "EFM";
	}

	@Override
	public String getProcessorDescription()
	{
		return EFMProcessor.getDescriptionStatic();
	}

	@Override
	public void registerProcessorStatic()
	{
		EFMProcessor.registerProcessorStatic();
	}
}
