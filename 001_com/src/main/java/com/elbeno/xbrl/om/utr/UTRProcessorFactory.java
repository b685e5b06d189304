/*
 * Connects the UTR processor to the generic factory base: create passes the base's theDTS to
 * UTRProcessor.create, so a container gets its existing instance, and the other methods forward to
 * UTRProcessor's static members.
 */
package com.elbeno.xbrl.om.utr;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

public class UTRProcessorFactory extends XBRLProcessorFactoryBase {

    @Override
    public UTRProcessor create() throws LicenseVerificationException, XBRLValidationException {
        return UTRProcessor.create(theDTS);
    }

    @Override
    public String getProcessorName() {
        return UTRProcessor.PROCESSORNAME;
    }

    @Override
    public String getProcessorDescription() {
        return UTRProcessor.getDescriptionStatic();
    }

    @Override
    public void registerProcessorStatic() {
        UTRProcessor.registerProcessorStatic();
    }
}
