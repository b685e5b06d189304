package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

import java.net.URI;

/**
 * This class shows how to access a global type definition of a taxonomy in the DTS at run time.
 *
 */
public class SampleAccessGlobalType {

	/**
	 * Expects taxonomyWithGlobalType.xsd to define a global type named ComplexItem1. The cast
	 * assumes the loaded document is a taxonomy.
	 */
	public static void main(String[] args) throws Exception {
        //create an empty DTS.
	    DTSContainer dts = DTSContainer.newEmptyContainer();

	    // define the URI for the taxonomy file to load.
	    URI uri = new URI("taxonomyWithGlobalType.xsd");

        //load the taxonomy
        XBRLTaxonomy tx = (XBRLTaxonomy)dts.load(uri);
        
        XMLFragment globalType =tx.getGlobalTypeByName("ComplexItem1");
        
        // Display the code.
        System.out.println(globalType.toString());
    }

}
