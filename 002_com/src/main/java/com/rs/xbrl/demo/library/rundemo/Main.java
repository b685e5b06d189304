/*
 * Loads a test instance into an empty DTS container whose processor sequence lists the XBRL 2.1
 * core, dimensions and formula processors, validates it, then calls throwExceptions on the
 * resulting report.
 */
package com.rs.xbrl.demo.library.rundemo;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;

import java.net.URI;
import java.util.Properties;

public class Main {

    public static void main(String []args) throws Exception {

        Properties props = new Properties();
        props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core,XBRLDimensions,XBRLFormula");
        DTSContainer dts = DTSContainer.newEmptyContainer(props);
        URI testcaseURI = new URI("testcases_custom_library/test.xbrl");
        dts.load(testcaseURI);

        XBRLValidationReport report = dts.validate();
        report.throwExceptions();
    }


}
