package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

import java.net.URI;
import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Reads a taxonomy, looks up the references of one of its elements and prints out
 * its citation parts.
 *
 */
public class SampleReadReferenceLinkbase
{
	public static void main(String[] args) throws Exception
	{
		DTSContainer dts = DTSContainer.newEmptyContainer();
		XBRLTaxonomy tx = (XBRLTaxonomy) dts.load(new URI("taxonomyWithReference.xsd"));
		String targetNamespace = tx.getTargetNamespace();
		// The cast requires conceptA to be an item. A tuple of that name throws
		// ClassCastException.
		XBRLItem conceptA = (XBRLItem) dts.getConcept(new QName(targetNamespace, "conceptA"));
		XBRLArcroleType concept_reference_arcrole = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-reference");
		Iterator <XBRLRelationship> iterR = conceptA.getFromRelationships(concept_reference_arcrole);
		while (iterR.hasNext()) // Iterate the relationships from concept A. 
		{
			XBRLRelationship rel = iterR.next();
			// Assumes every concept-reference arc ends at a resource.
			XBRLResource res = (XBRLResource)rel.getTo();
			// Reset for each reference, so each reference's parts are numbered from 0.
			int n = 0;
			Iterator<XMLFragment> resourceContentIterator = res.getElements();
			while (resourceContentIterator.hasNext()) // Iterate all the elements that form the citation.
			{
				XMLFragment part = resourceContentIterator.next();
				// Prints each citation part as its XML text.
				System.out.println("Part " + n + "\n" + part.toString());
				n++;
			}
		}
	}
}
