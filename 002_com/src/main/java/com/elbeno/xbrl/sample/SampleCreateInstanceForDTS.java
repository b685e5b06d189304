package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import java.io.File;

/**
 * Only loads sampleTaxonomy.xsd and builds an instance on it; the instance is never saved.
 */
public class SampleCreateInstanceForDTS {

	public static void main(String[] args) throws Exception {
		//create a new empty DTS
		DTSContainer dts = DTSContainer.newEmptyContainer();
		
		//load a taxonomy
		dts.load(new File("sampleTaxonomy.xsd").toURI());
		
		//create a new instance
		new XBRLInstance(dts);
			
	}

}
