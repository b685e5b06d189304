/*
 * Each test works in a fresh SampleRun folder: SampleCreateTaxonomyProgramatically writes
 * taxonomy.xsd and its linkbases, a modifying sample changes them, and a new DTSContainer then
 * reloads the files to check the concept names, via CreateTaxonomySamplesTest.concepts, and the
 * label of conceptA. The create run has to come first, because the modifying samples work on the
 * files it leaves. The last test leaves it out on purpose and checks the error that a missing
 * taxonomy.xsd produces.
 */
package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.rs.lic.TestLicence;

/** Samples that modify taxonomy.xsd (made by SampleCreateTaxonomyProgramatically) in place. */
public class ModifyTaxonomySamplesTest {

	private static final String NS = "http://www.example.com/newTaxonomy";

	@BeforeClass
	public static void licensed() {
		// Runs once before all tests, with the same features the sample runs get, because some
		// tests also build DTSContainer objects directly in this JVM.
		TestLicence.grant("API", "XBRL21");
	}

	private static String labelOfConceptA(DTSContainer dts) {
		// Follows the concept-label arcs from conceptA and reads the first target's text with
		// whitespace trimmed; next() is called without a check, so conceptA must keep at least one
		// label.
		return dts.getConcept(new QName(NS, "conceptA"))
				.getFromRelationships(dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label"))
				.next().getTo().getStringValue().trim();
	}

	@Test
	public void newConceptAndNewLabelAreSavedIntoTheTaxonomy() throws Exception {
		SampleRun run = new SampleRun();
		run.run("API,XBRL21", SampleCreateTaxonomyProgramatically.class);
		String out = run.run("API,XBRL21", SampleAddNewConcept.class);
		assertEquals(out, 0, run.exit);
		out = run.run("API,XBRL21", SampleModifyLabels.class);
		assertEquals(out, 0, run.exit);

		// A new empty container reads the files back from disk, so the check sees what the samples
		// saved rather than any state in memory.
		DTSContainer dts = DTSContainer.newEmptyContainer();
		dts.load(run.file("taxonomy.xsd").toURI());
		// conceptB is present only because SampleAddNewConcept ran; SampleModifyLabels must then
		// leave the concept list unchanged.
		assertEquals("[conceptA, conceptB, salesFromMalaysia, totalSales]", CreateTaxonomySamplesTest.concepts(dts, NS).toString());
		assertEquals("New label value", labelOfConceptA(dts));
	}

	@Test
	public void renamedTaxonomyIsWrittenAndItsLinkbasesPointToIt() throws Exception {
		SampleRun run = new SampleRun();
		run.run("API,XBRL21", SampleCreateTaxonomyProgramatically.class);
		String out = run.run("API,XBRL21", SampleChangeTaxonomyFileName.class);
		assertEquals(out, 0, run.exit);

		DTSContainer dts = DTSContainer.newEmptyContainer();
		dts.load(run.file("new_taxonomy.xsd").toURI());
		// Loading the renamed file and still finding conceptA's label shows that the linkbases now
		// resolve to new_taxonomy.xsd.
		assertEquals("[conceptA, salesFromMalaysia, totalSales]", CreateTaxonomySamplesTest.concepts(dts, NS).toString());
		assertEquals("Label text for concept A", labelOfConceptA(dts));
	}

	@Test
	public void conceptAddedInCodeIsSavedWithTheDTS() throws Exception {
		SampleRun run = new SampleRun();
		run.run("API,XBRL21", SampleCreateTaxonomyProgramatically.class);

		DTSContainer dts = DTSContainer.newEmptyContainer();
		XBRLTaxonomy tx = (XBRLTaxonomy) dts.load(run.file("taxonomy.xsd").toURI());
		// Builds conceptB in memory as an instant monetaryItemType item with no balance, attached
		// to the loaded taxonomy tx.
		new XBRLItem(tx, "conceptB", null, dts.getTypeDefinition(new QName("http://www.xbrl.org/2003/instance", "monetaryItemType")),
				XBRLItem.substitutionGroup, XBRLItem.PeriodType.INSTANT, XBRLItem.BalanceType.NO_BALANCE, false, true, -1, -1, null);
		// Nothing reaches the file until save; the reload in a fresh container that follows proves
		// conceptB was written.
		dts.save();

		dts = DTSContainer.newEmptyContainer();
		dts.load(run.file("taxonomy.xsd").toURI());
		assertEquals("[conceptA, conceptB, salesFromMalaysia, totalSales]", CreateTaxonomySamplesTest.concepts(dts, NS).toString());
	}

	@Test
	public void deletedConceptGoesWithItsLabelAndTheTaxonomyReloads() throws Exception {
		SampleRun run = new SampleRun();
		run.run("API,XBRL21", SampleCreateTaxonomyProgramatically.class);
		String out = run.run("API,XBRL21", SampleDeleteConcept.class);
		assertEquals(out, 0, run.exit);

		DTSContainer dts = DTSContainer.newEmptyContainer();
		dts.load(run.file("taxonomy.xsd").toURI());
		assertEquals(out, "[salesFromMalaysia, totalSales]", CreateTaxonomySamplesTest.concepts(dts, NS).toString());
		// The raw text of labels.xml is checked, so a label left behind in the file fails even if
		// no concept refers to it.
		assertTrue(out, !Files.readString(run.file("labels.xml").toPath()).contains("Label text for concept A"));
	}

	@Test
	public void missingTaxonomyIsReportedByName() throws Exception {
		// There is no create run here, so taxonomy.xsd does not exist and the sample's output must
		// name the file and give the system's reason.
		SampleRun run = new SampleRun();
		String out = run.run("API,XBRL21", SampleAddNewConcept.class);
		assertTrue(out, out.contains("An error occurred while reading taxonomy.xsd"));
		assertTrue(out, out.contains("(No such file or directory)"));
	}
}
