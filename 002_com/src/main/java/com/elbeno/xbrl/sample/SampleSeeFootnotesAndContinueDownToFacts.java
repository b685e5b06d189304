package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;

import java.net.URI;
import java.util.Iterator;

/**
 * This example loads a DTS, then iterates through all the
 * footnote resources defined in the instance. Each footnote, and the facts
 * related to it through fact-footnote arcs, are written to the standard output.
 */
public class SampleSeeFootnotesAndContinueDownToFacts {

	public static void main(final String[] args) throws Exception {

		final DTSContainer dts = DTSContainer.newEmptyContainer();
		final URI uri = new URI("instance.xbrl");

		final XBRLInstance instance = (XBRLInstance) dts.load(uri);

		// Only relationships on fact-footnote arcs are followed below.
		final XBRLArcroleType art = dts
				.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/fact-footnote");

		// iterate the extended links of the instance
		final Iterator<XBRLExtendedLink> iterL = instance.getDocumentRootNode()
				.getExtendedLinks();
		// Every resource of every extended link in the instance is treated as a footnote.
		while (iterL.hasNext()) {
			final XBRLExtendedLink footnotesLink = iterL.next();
			Iterator<XBRLResource> iterR = footnotesLink.getResources();
			while (iterR.hasNext()) {
				final XBRLResource footnote = iterR.next();
				// Relationships point from the fact to the footnote, so the fact is the "from"
				// side.
				final Iterator<XBRLRelationship> iterE = footnote
						.getToRelationships(art);
				// A resource with no incoming fact-footnote relationship is reported as unlinked.
				if (!iterE.hasNext())
					System.out.println("Footnote \"" + footnote.getStringValue()
							+ "\" is not linked with facts.");
				else {
					while (iterE.hasNext()) {
						final XBRLRelationship rel = iterE.next();
						final XMLFragment fact = rel.getFrom();
						System.out.println("Footnote \""
								+ footnote.getStringValue()
								+ "\" is linked with fact \""
								+ fact.getNodeName());
					}
				}
			}
		}
		System.exit(0);
	}
}
