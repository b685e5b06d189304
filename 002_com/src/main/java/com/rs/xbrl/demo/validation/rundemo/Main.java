/*
 * Runs the demo end to end: the processor sequence names DEMO Processor, matching
 * DemoValidator.PROCESSORNAME, after the XBRL 2.1 core. The test instance is loaded and validated,
 * and the report is written as an Excel workbook to Validation.xlsx.
 */
package com.rs.xbrl.demo.validation.rundemo;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.validation.report.XBRLValidationReportToExcel;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Properties;

public class Main {
    public static void main(String []args) throws Exception {
        Properties props = new Properties();
        props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core,DEMO Processor");
        DTSContainer dts = DTSContainer.newEmptyContainer(props);
        URI testcaseURI = new URI("testcases_custom_validation/test.xbrl");
        dts.load(testcaseURI);

        XBRLValidationReport report = dts.validate();
        FileOutputStream fos = new FileOutputStream("Validation.xlsx");

        XBRLValidationReportToExcel.serializeToOutputStream(report, fos, true, null);
        fos.close();
    }


}
