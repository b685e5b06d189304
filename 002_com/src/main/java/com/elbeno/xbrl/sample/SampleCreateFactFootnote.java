package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

import java.net.URI;

import javax.xml.namespace.QName;

import net.sf.saxon.value.StringValue;

/**
 * This example walks through how to create an instance from scratch.
 * 
 * The instance will have content like the following:
 * 
 * <xbrl xmlns=" http://www.xbrl.org/2003/instance" xmlns:link=" http://www.xbrl.org/2003/linkbase" xmlns:xlink=" http://www.w3.org/1999/xlink" xmlns:iso4217=" http://www.xbrl.org/2003/iso4217">
 * 
 * 
 * <link:footnoteLink xlink:type="extended" xlink:role=" http://www.xbrl.org/2003/role/link">
 * 
 * 		<link:loc xlink:type="locator" xlink:href=" sampleTaxonomy.xsd#my_A" xlink:label="footnoteLink_A"/>
 * 
 * 		<link:footnote xlink:type="resource" xlink:label="footnote_A"
 * 			xlink:arcrole=" http://www.xbrl.org/2003/arcrole/fact-footnote" 
 * 			xlink:role=" http://www.xbrl.org/2003/role/footnote" xml:lang="en">Footnote content</link:footnote>
 * 
 * 		<link:footnoteArc xlink:type="arc" xlink:arcrole=" http://www.xbrl.org/2003/arcrole/fact-footnote" 
 *	 		xlink:from="footnoteLink_A" xlink:to="footnote_A"/>
 * 
 * </link:footnoteLink>
 * 
 * 
 * <my:A xlink:type="simple" xlink:href=" sampleTaxonomy.xsd#my_A" contextRef="_c100" footnoteRef="footnote_A">test</my:A>
 * 
 * 
 * <context id="_c100">
 * 	<entity>
 * 		<identifier scheme=" http://www.xbrl.org/scheme">Sample Company</identifier>
 * 	</entity>
 * 	<period>
 * 		<instant>2008-01-01</instant>
 * 	</period>
 * </context>
 * 
 * </xbrl>
 *
 */
public class SampleCreateFactFootnote {

	/**
	 * Must equal the target namespace of sampleTaxonomy.xsd, or the lookup of concept A below will
	 * not resolve to my:A and the XBRLItem cast will not hold.
	 */
	private static final String ns = "http://www.reportingstandard.com/sampleTaxonomy";

	/**
	 * We are going to create the following:
	 * - An entire instance document
	 * - Add a single fact
	 * - Add a single footnote link for that fact
	 * - Add a single footnote for that footnote link
	 */
	public static void main(String[] args) throws Exception {
		////////////////////////////////////////////////////////////////////////////////
		// This one is easy. We just create an empty DTS and then we load a taxonomy from a URI...
		// In this case, the URI is "sampleTaxonomy.xsd". This is a file in the local file-system.
		// But it could be an HTTP URL.
		DTSContainer dts = DTSContainer.newEmptyContainer();
		URI uri = new URI("sampleTaxonomy.xsd");
		// A relative URI, so it resolves against the working directory.
		dts.load(uri);
		
		///////////////////////////////////////////////////////////////////////////////
		// Ok, an empty new instance. Here we don't receive a File or URI, we receive a DTS Container.
		XBRLInstance instance = new XBRLInstance(dts);
		
		////////////////////////////////////////////////////////
		// Add a context
		XBRLEntity ent = new XBRLEntity(dts, "http://www.xbrl.org/scheme", "Sample Company", null); // could pass null if no dimensions
		// A single date gives an instant period, matching the context shown in the class comment.
		XBRLPeriod p = new XBRLPeriod(dts, "2008-01-01");
		// The fact created next refers to this context through contextRef, so the context has to
		// exist first.
		XBRLContext ctx = new XBRLContext(instance, ent, p, null); // could pass null if no dimensions
		
		// Get a reference to the dts' concept definition dynamically from its XMLSchema representation
		XBRLItem itemA = (XBRLItem) dts.getConcept(new QName(ns, "A"));
		
		// Create a non-numeric value and add it as a child element of the instance. Beware this will actually 
		// add the value immediately to the instance, appending it as a child XMLNode.
		XBRLFactNonNumeric fA = new XBRLFactNonNumeric(instance.getInstanceRootNode(), ctx, itemA, true);
		// The fact is already a child of the instance root from the moment it is created, so this
		// sets its value in place.
		fA.setValue(new StringValue("test"));
		
		// We now create the footnote linkbase. Note that to add a footnoteLink we are actually adding
		// an xlink:extended
		FootnoteLinkbase fl = new FootnoteLinkbase(
				instance, 
				dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link")
		);
		
		// Now we add a single footnote as ad content.
		XBRLResource footnoteRes = new XBRLResource(
				fl,
				FootnoteLinkbase.lbResource,
				true
		);
		footnoteRes.setSimpleType();
		StringValue v = new StringValue("Footnote content");
		footnoteRes.setValue(v);
		
		// Apply a language to this footnote.
		footnoteRes.setLang("en");
		
		// Get the static representation of the fact-footnote arcrole
		XBRLArcroleType fact_footnote = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/fact-footnote");
		
		// Relationship FROM the fact TO the footnote
		XBRLRelationship.make(
				fl, 
				FootnoteLinkbase.standard_arc, 
				fA, 
				footnoteRes, 
				fact_footnote, 
				null, 
				true
		);

		// Validation runs before setURI and save, so an exception raised by either reporting call
		// ends main and no instance.xbrl is written.
		XBRLValidationReport rep = instance.validate(XBRLCoreProcessor.create(dts));
		rep.throwExceptions();
		rep.inconsistenciesAsExceptions();
		instance.setURI(new URI("instance.xbrl"));
		instance.save();
		
		System.exit(0);
		
	}
}
