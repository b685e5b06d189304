/*
 * Factory that delegates to XBRLAppPropsProcessor's static members. create returns the processor
 * already registered on the inherited theDTS container, or a newly registered one, or null when
 * there is no container.
 */
package com.elbeno.xbrl.om.approps;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

public class XBRLAppPropsProcessorFactory extends XBRLProcessorFactoryBase {

    @Override
    public XBRLAppPropsProcessor create() throws LicenseVerificationException, XBRLValidationException {
        return XBRLAppPropsProcessor.create(theDTS);
    }

    @Override
    public String getProcessorName() {
        return XBRLAppPropsProcessor.PROCESSORNAME;
    }

    @Override
    public String getProcessorDescription() {
        return XBRLAppPropsProcessor.getDescriptionStatic();
    }

    @Override
    public void registerProcessorStatic() {
        XBRLAppPropsProcessor.registerProcessorStatic();
    }
}
