/*
 * Builds one DTS with only the XBRL21Core processor in its sequence, loads a taxonomy into it,
 * then loads and validates two instance files against that same DTS. main ignores the returned
 * reports, so the validation results are not shown.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import java.io.File;
import java.net.URI;
import java.util.Properties;

import javax.xml.transform.stream.StreamSource;

/**
 * Functional test class.
 *
 */
public class SampleBatchValidation {
	
	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(new URI("sampleTaxonomy.xsd"));
		loadAndValidate("instance.xbrl",dts);
		loadAndValidate("instance1.xbrl",dts);
		
	}
	
	static XBRLValidationReport loadAndValidate(String fileName, DTSContainer dts) throws Exception {
		File f = new File(fileName);
		StreamSource source = new StreamSource(f);
		XBRLInstance instance = new XBRLInstance(dts,source,false);

		// The report is returned to the caller, which in main is discarded.
		return dts.validate(instance);
	}
	
}
