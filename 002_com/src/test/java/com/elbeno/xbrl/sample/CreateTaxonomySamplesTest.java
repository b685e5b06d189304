/*
 * Runs the samples that build taxonomies in code and loads each written schema into a fresh
 * DTSContainer. It checks the concepts, a label, a calculation arc, a tuple, a reference linkbase
 * read back by a second sample, and a concept typed from an external schema. Each run gets the API
 * and XBRL21 features, and its output becomes the failure message when exit is not 0.
 */
package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.rs.lic.TestLicence;

/** Samples that create a taxonomy in code; what they write loads back. */
public class CreateTaxonomySamplesTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	static List<String> concepts(DTSContainer dts, String ns) {
		// Collects the local names of the concepts in namespace ns and sorts them, so results
		// compare as a fixed list whatever order getConcepts returns. The sort is by String order,
		// where capitals come first, so SampleTuple precedes conceptA.
		List<String> r = new ArrayList<String>();
		for (Iterator<XMLElementDefinition> it = dts.getConcepts(); it.hasNext();) {
			XMLElementDefinition c = it.next();
			if (ns.equals(c.getQName().getNamespaceURI()))
				r.add(c.getName());
		}
		Collections.sort(r);
		return r;
	}

	@Test
	public void createdTaxonomyReloadsWithItsConceptsLabelAndCalculation() throws Exception {
		SampleRun run = new SampleRun();
		String out = run.run("API,XBRL21", SampleCreateTaxonomyProgramatically.class);
		assertEquals(out, 0, run.exit);

		String ns = "http://www.example.com/newTaxonomy";
		DTSContainer dts = DTSContainer.newEmptyContainer();
		// The taxonomy is loaded by its file name in the run's output.
		dts.load(run.file("taxonomy.xsd").toURI());
		assertEquals("[conceptA, salesFromMalaysia, totalSales]", concepts(dts, ns).toString());
		// The label reaches conceptA through the concept-label arcrole, and its text is compared
		// after trimming.
		Iterator<XBRLRelationship> label = dts.getConcept(new QName(ns, "conceptA"))
				.getFromRelationships(dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label"));
		assertEquals("Label text for concept A", label.next().getTo().getStringValue().trim());
		// The summation-item arc from totalSales must lead to salesFromMalaysia.
		Iterator<XBRLRelationship> calc = dts.getConcept(new QName(ns, "totalSales"))
				.getFromRelationships(dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item"));
		assertEquals(new QName(ns, "salesFromMalaysia"), ((XMLElementDefinition) calc.next().getTo()).getQName());
	}

	@Test
	public void createdTupleReloadsAsATuple() throws Exception {
		SampleRun run = new SampleRun();
		String out = run.run("API,XBRL21", SampleCreateTaxonomyProgramaticallyWithTuple.class);
		assertEquals(out, 0, run.exit);

		String ns = "http://www.example.com/newTaxonomyWithTuple";
		DTSContainer dts = DTSContainer.newEmptyContainer();
		dts.load(run.file("taxonomyWithTuple.xsd").toURI());
		assertEquals("[SampleTuple, conceptA, conceptB]", concepts(dts, ns).toString());
		// The tuple must load as an XBRLTuple, not as an ordinary element definition.
		assertTrue(dts.getConcept(new QName(ns, "SampleTuple")) instanceof XBRLTuple);
	}

	@Test
	public void createdReferenceLinkbaseIsWrittenAndReadBack() throws Exception {
		SampleRun run = new SampleRun();
		String out = run.run("API,XBRL21", SampleCreateReferenceLinkbase.class);
		assertEquals(out, 0, run.exit);
		// The same SampleRun object runs the reading sample after the creating one. The reader's
		// output must contain the Name, Number and Paragraph elements with the values checked
		// here.
		out = run.run("API,XBRL21", SampleReadReferenceLinkbase.class);
		assertEquals(out, 0, run.exit);
		assertTrue(out, out.contains(">IAS</Name>") && out.contains(">4</Number>") && out.contains(">14</Paragraph>"));
	}

	@Test
	public void conceptTakesItsTypeFromALateLoadedSchemaThatImportsTheInstanceSchema() throws Exception {
		// Only types.xsd is supplied, and the sample's schema takes conceptA's type from it.
		SampleRun run = new SampleRun().with("samples", "types.xsd");
		String out = run.run("API,XBRL21", SampleCreateTaxonomyProgramaticallyWithElementBasedOnExternalType.class);
		assertEquals(out, 0, run.exit);

		DTSContainer dts = DTSContainer.newEmptyContainer();
		dts.load(run.file("taxonomyWithStringElement.xsd").toURI());
		XMLElementDefinition a = dts.getConcept(new QName("http://www.example.com/newTaxonomy", "conceptA"));
		// The type name must be in the types namespace, not in the new taxonomy's namespace.
		assertEquals(new QName("http://www.example.com/types", "entriesTypeItemType"), a.getType().getName());
	}
}
