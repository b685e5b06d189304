/*
 * Loads a taxonomy from a relative URI, looks up the tuple concept sampleTuple and reads its type
 * and composition, discarding both results, then exits the JVM.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;

import java.net.URI;

import javax.xml.namespace.QName;

public class SampleReadTupleWithGlobalType {
	public static void main(String[] args) throws Exception {
		DTSContainer dts = DTSContainer.newEmptyContainer();
		dts.load(new URI("taxonomyWithLocalType.xsd"));
		
		XBRLTuple t = (XBRLTuple) dts.getConcept(new QName("http://www.example.com/newTaxonomy", "sampleTuple"));
		t.getType();
		t.getComposition();
		
		System.exit(0);
	}

}
