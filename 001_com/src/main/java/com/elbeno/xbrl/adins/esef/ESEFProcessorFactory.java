/*
 * Plugs the ESEF processor into the generic factory scheme. Each method forwards to a static
 * member of ESEFProcessor, and create builds a processor over the inherited theDTS.
 */
package com.elbeno.xbrl.adins.esef;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

public class ESEFProcessorFactory extends XBRLProcessorFactoryBase
{
	@Override
	public ESEFProcessor create () throws LicenseVerificationException, XBRLValidationException
	{
		return ESEFProcessor.create (theDTS);
	}

	@Override
	public String getProcessorName ()
	{
		return "ESEF";
	}

	@Override
	public String getProcessorDescription ()
	{
		return ESEFProcessor.getDescriptionStatic ();
	}

	@Override
	public void registerProcessorStatic ()
	{
		ESEFProcessor.registerProcessorStatic ();
	}

}
