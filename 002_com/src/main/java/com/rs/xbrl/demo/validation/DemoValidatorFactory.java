/*
 * Factory that exposes DemoValidator's name and description constants; create passes the inherited
 * theDTS container to DemoValidator.create, so it returns the container's already registered
 * instance when one exists.
 */
package com.rs.xbrl.demo.validation;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

public class DemoValidatorFactory extends XBRLProcessorFactoryBase {

    public DemoValidatorFactory() {
        super();
    }

    @Override
    public DemoValidator create() throws  LicenseVerificationException, XBRLValidationException {
        return DemoValidator.create(theDTS);
    }


    @Override
    public String getProcessorDescription() {
        return DemoValidator.ProcessorDescription;
    }

    @Override
    public String getProcessorName() {
        return DemoValidator.PROCESSORNAME;
    }

    @Override
    public void registerProcessorStatic() {
        DemoValidator.registerProcessorStatic();
    }

}
