package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.rs.lic.TestLicence;

/** §1.D: samples that create an instance on sampleTaxonomy.xsd. */
public class CreateInstanceSamplesTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	@Test
	public void instanceWithAFactAndItsFootnoteIsSaved() throws Exception {
		SampleRun run = new SampleRun().with("samples", "sampleTaxonomy.xsd");
		String out = run.run("API,XBRL21", SampleCreateFactFootnote.class);
		assertEquals(out, 0, run.exit);

		XBRLInstance instance = (XBRLInstance) DTSContainer.newEmptyContainer().load(run.file("instance.xbrl").toURI());
		Iterator<XBRLFact> facts = instance.getInstanceRootNode().iterator();
		XBRLFact a = facts.next();
		assertEquals(new QName("http://www.reportingstandard.com/sampleTaxonomy", "A"), a.getElementDefinition().getQName());
		assertEquals("test", a.getStringValue());
		assertTrue(!facts.hasNext());
		Iterator<XBRLRelationship> footnotes = a.getFromRelationships();
		assertEquals("Footnote content", footnotes.next().getTo().getStringValue().trim());
	}

	@Test
	public void missingTaxonomyIsReportedByName() throws Exception {
		SampleRun run = new SampleRun();
		String out = run.run("API,XBRL21", SampleCreateFactFootnote.class);
		assertTrue(out, out.contains("An error occurred while reading sampleTaxonomy.xsd"));
		assertTrue(!run.file("instance.xbrl").exists());
	}
}
