/*
 * Runs the instance-creating samples through SampleRun with the API and XBRL21 features, then
 * loads what they wrote into a fresh DTSContainer and checks it. One sample must leave exactly one
 * fact A, valued test, with a footnote linked from it. The other must save an instance whose
 * linkbaseRef has the label role and gives concept A its label. A run given no input files must
 * name the missing taxonomy and write no instance.
 */
package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbaseRef;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.rs.lic.TestLicence;

/** Samples that create an instance on sampleTaxonomy.xsd. */
public class CreateInstanceSamplesTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	@Test
	public void instanceWithAFactAndItsFootnoteIsSaved() throws Exception {
		// The sample's input is supplied from the samples resources. Its output becomes the
		// failure message when exit is not 0.
		SampleRun run = new SampleRun().with("samples", "sampleTaxonomy.xsd");
		String out = run.run("API,XBRL21", SampleCreateFactFootnote.class);
		assertEquals(out, 0, run.exit);

		XBRLInstance instance = (XBRLInstance) DTSContainer.newEmptyContainer().load(run.file("instance.xbrl").toURI());
		Iterator<XBRLFact> facts = instance.getInstanceRootNode().iterator();
		XBRLFact a = facts.next();
		assertEquals(new QName("http://www.reportingstandard.com/sampleTaxonomy", "A"), a.getElementDefinition().getQName());
		assertEquals("test", a.getStringValue());
		// A is the only fact in the instance root.
		assertTrue(!facts.hasNext());
		Iterator<XBRLRelationship> footnotes = a.getFromRelationships();
		// The first relationship from the fact leads to the footnote, whose text is compared after
		// trimming whitespace.
		assertEquals("Footnote content", footnotes.next().getTo().getStringValue().trim());
	}

	@Test
	public void instanceGivenALabelLinkbaseIsSavedWithItsLinkbaseRef() throws Exception {
		SampleRun run = new SampleRun().with("samples", "sampleTaxonomy.xsd", "labels.xml");
		String out = run.run("API,XBRL21", SampleCreateInstanceAndAddLinkbase.class);
		assertEquals(out, 0, run.exit);

		DTSContainer dts = DTSContainer.newEmptyContainer();
		XBRLInstance instance = (XBRLInstance) dts.load(run.file("instance.xml").toURI());
		// The linkbaseRef is looked up by its standard QName in the instance root.
		XBRLLinkbaseRef ref = (XBRLLinkbaseRef) instance.getInstanceRootNode().getElement(XBRLLinkbaseRef.standardLinkbaseRefQName);
		assertEquals("http://www.xbrl.org/2003/role/labelLinkbaseRef", ref.getRole());
		// Concept A's label comes through the concept-label arcrole, which shows that the
		// referenced labels.xml was loaded with the instance.
		Iterator<XBRLRelationship> labels = dts.getConcept(new QName("http://www.reportingstandard.com/sampleTaxonomy", "A"))
				.getFromRelationships(dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label"));
		assertEquals("Concept A", labels.next().getTo().getStringValue().trim());
	}

	@Test
	public void missingTaxonomyIsReportedByName() throws Exception {
		// No files are supplied, so the sample cannot read its taxonomy.
		SampleRun run = new SampleRun();
		String out = run.run("API,XBRL21", SampleCreateFactFootnote.class);
		assertTrue(out, out.contains("An error occurred while reading sampleTaxonomy.xsd"));
		// No instance file may be left behind after the failure.
		assertTrue(!run.file("instance.xbrl").exists());
	}
}
