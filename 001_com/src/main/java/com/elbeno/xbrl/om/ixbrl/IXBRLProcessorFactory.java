/*
 * Chooses which Inline XBRL processor to build by reading the specification version from the DTS
 * properties, with V1.1 as the default when the property is absent. create,
 * getProcessorDescription and registerProcessorStatic each read the same property and branch the
 * same way, so all three answer for the same version.
 */
package com.elbeno.xbrl.om.ixbrl;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

/**
 * This class is the factory class of the IXBRLProcessor.
 *
 */
public class IXBRLProcessorFactory extends XBRLProcessorFactoryBase {

    @Override
    public IXBRLProcessorBase create()
            throws LicenseVerificationException, XBRLValidationException, XBRLInitializationException {
        // theDTS, inherited from the base factory, must be set before this runs. Only the exact
        // strings V1.1 and V1.0 are recognised; a value such as 1.1 makes create return null.
        String version = theDTS.getProperties().getProperty("http://www.reportingstandard.com/IXBRLProcessor/Version", "V1.1");
        if ("V1.1".equals(version)) {
            return IXBRL1_1Processor.create(theDTS);
        } else if ("V1.0".equals(version)) {
            return IXBRLProcessor.create(theDTS);
        }
        return null;
    }

    @Override
    public String getProcessorName() {
        return "iXBRL";
    }

    @Override
    public String getProcessorDescription() {
        String version = theDTS.getProperties().getProperty("http://www.reportingstandard.com/IXBRLProcessor/Version", "V1.1");
        if ("V1.1".equals(version)) {
            return IXBRL1_1Processor.getDescriptionStatic();
        } else if ("V1.0".equals(version)) {
            return IXBRLProcessor.getDescriptionStatic();
        }
        return null;
    }

    @Override
    public void registerProcessorStatic() {
        // Unlike create and getProcessorDescription, this method tolerates an unset theDTS and
        // then does nothing.
        if (this.theDTS != null) {
            String version = theDTS.getProperties().getProperty("http://www.reportingstandard.com/IXBRLProcessor/Version", "V1.1");
            if ("V1.1".equals(version)) {
                IXBRL1_1Processor.registerProcessorStatic();
            } else if ("V1.0".equals(version)) {
                IXBRLProcessor.registerProcessorStatic();
            }
        }
    }
}
