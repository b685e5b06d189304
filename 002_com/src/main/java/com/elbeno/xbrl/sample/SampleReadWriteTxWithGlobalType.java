package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

import java.net.URI;

/**
* Sample loading of taxonomy and save as a different name
*/
public class SampleReadWriteTxWithGlobalType {
	public static void main(String[] args) throws Exception {
		DTSContainer dts = DTSContainer.newEmptyContainer();
		URI uri = new URI("taxonomyWithGlobalType.xsd");

		// The cast assumes the entry point loads as a taxonomy.
		XBRLTaxonomy tx = (XBRLTaxonomy)dts.load(uri);
		// The new URI makes save write under the new name.
		tx.setURI(new URI("mynew_taxonomy.xsd"));
		tx.save();		
	}
}
