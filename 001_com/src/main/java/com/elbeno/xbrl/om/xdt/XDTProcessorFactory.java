/*
 * Plugs the dimensions processor into the shared factory base. create builds an XDTProcessor from
 * the inherited theDTS. Description and registration go to static XDTProcessor methods, and the
 * name is fixed.
 */
package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

public class XDTProcessorFactory extends XBRLProcessorFactoryBase {
	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessorFactory#create()
	 */
	public XDTProcessor create() throws LicenseVerificationException, XBRLValidationException {
		// License or validation failures from XDTProcessor.create pass straight to the caller.
		return XDTProcessor.create(this.theDTS);
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessorFactory#getProcessorDescription()
	 */
	public String getProcessorDescription() {
		return XDTProcessor.getDescriptionStatic();
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessorFactory#getProcessorName()
	 */
	public String getProcessorName() {
		return "XBRLDimensions";
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessorFactory#registerProcessorStatic()
	 */
	public void registerProcessorStatic() {
		XDTProcessor.registerProcessorStatic();
	}
}
