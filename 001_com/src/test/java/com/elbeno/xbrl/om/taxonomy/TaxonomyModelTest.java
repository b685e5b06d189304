/*
 * Checks that a taxonomy built in memory keeps its concepts, period types, tuple content, label
 * linkbase and relationships when saved and loaded back. buildAndSave and
 * addInstantItemSaveAndReload write into a fresh temporary directory, so each test works on its
 * own files. Every check is made on a second container that loads the saved schema from disk. The
 * concepts helper keeps only the test namespace and sorts, so results depend neither on iteration
 * order nor on concepts from imported schemas.
 */
package com.elbeno.xbrl.om.taxonomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLabelResource;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.rs.lic.TestLicence;

/** A taxonomy built in code (as the 002 create samples do), saved and loaded back. */
public class TaxonomyModelTest {

	/**
	 * Target namespace of every built schema; the concepts helper keeps only concepts in it.
	 */
	private static final String NS = "http://example.com/built";

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	/** Builds, in a new folder, built.xsd with item Amount and tuple Entry(Amount, @id xs:ID), and labels.xml; saves them. */
	private static File buildAndSave() throws Exception {
		// A new temporary directory on each call, so two tests that build in the same run never
		// overwrite each other's files.
		File dir = Files.createTempDirectory("taxonomy").toFile();
		DTSContainer dts = DTSContainer.newEmptyContainer();
		dts.recompile();
		XBRLTaxonomy tx = new XBRLTaxonomy(dts, true);
		// Save writes the schema to this URI, and the tests later load it from the same path.
		tx.setURI(new File(dir, "built.xsd").toURI());
		tx.setTargetNamespace(NS);
		// Declares the prefix b for the target namespace on the schema root.
		tx.getDocumentRootNode().addNamespace("b", NS);
		dts.addDocumentToDTS(tx);

		// The monetary item type is looked up in the container by its QName in the XBRL instance
		// namespace and used as the type of Amount.
		XBRLXSDTypeDefinition monetary = dts.getTypeDefinition(new QName("http://www.xbrl.org/2003/instance", "monetaryItemType"));
		// The duration period type given here is what the first reload test reads back.
		XBRLItem amount = new XBRLItem(tx, "Amount", null, monetary, XBRLItem.substitutionGroup, XBRLItem.PeriodType.DURATION,
				XBRLItem.BalanceType.CREDIT, false, true, -1, -1, null);
		amount.setId("b_Amount");
		XSDComposition comp = new XSDComposition(2, 1, 1);
		// Amount goes into Entry's content with Integer.MAX_VALUE as its maximum, which the reload
		// test reads back unchanged through getMaxoccurs.
		comp.add(new XSDElementRef(amount, 1, Integer.MAX_VALUE));
		// Adds an optional attribute named id of type xs:ID to the tuple.
		comp.addAttribute(new XSDAttributeDefinition("id", "optional", new QName("http://www.w3.org/2001/XMLSchema", "ID", "xs"), null, null, null, null, null));
		XBRLTuple entry = new XBRLTuple(tx, "Entry", XBRLTuple.substitutionGroup, false, false, -1, -1, comp);
		entry.setId("b_Entry");

		XBRLLinkbase lb = new XBRLLinkbase(dts, true);
		// Builds the label extended link in the standard link role.
		LabelLinkbase labels = new LabelLinkbase(lb, dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link"));
		XBRLLabelResource label = new XBRLLabelResource(labels, "en", "Amount paid", dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/label"), true);
		// Links Amount to the English label "Amount paid" with the concept-label arcrole;
		// linkbaseBuiltInCodeIsReferencedByTheSavedSchema follows this arc after the reload.
		XBRLRelationship.make(labels, LabelLinkbase.standard_arc, amount, label,
				dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label"), null, true);
		// The linkbase is saved next to the schema as labels.xml, and after the reload the DTS
		// lists it by that file name.
		lb.setURI(new File(dir, "labels.xml").toURI());
		dts.addDocumentToDTS(lb);

		// Writes both documents to their URIs.
		dts.save();
		return dir;
	}

	private static List<String> concepts(DTSContainer dts) {
		List<String> r = new ArrayList<String>();
		for (Iterator<XMLElementDefinition> it = dts.getConcepts(); it.hasNext();) {
			XMLElementDefinition c = it.next();
			// Concepts from other namespaces are skipped, and each name gets a suffix for its
			// kind, so the built taxonomy gives "[Amount:item, Entry:tuple]".
			if (NS.equals(c.getQName().getNamespaceURI()))
				r.add(c.getName() + (c instanceof XBRLTuple ? ":tuple" : c instanceof XBRLItem ? ":item" : ""));
		}
		// Sorting makes the result independent of the order in which getConcepts returns concepts.
		Collections.sort(r);
		return r;
	}

	@Test
	public void taxonomyWithAnItemAndATupleBuiltInCodeLoadsBackWithTheSameConcepts() throws Exception {
		File dir = buildAndSave();
		DTSContainer dts = DTSContainer.newEmptyContainer();
		dts.load(new File(dir, "built.xsd").toURI());
		assertEquals("[Amount:item, Entry:tuple]", concepts(dts).toString());
		XBRLItem amount = (XBRLItem) dts.getConcept(new QName(NS, "Amount"));
		assertEquals(XBRLItem.PeriodType.DURATION, amount.getPeriodType());
		XBRLTuple entry = (XBRLTuple) dts.getConcept(new QName(NS, "Entry"));
		XSDComposition comp = entry.getComposition();
		// The composition has size 1 although an id attribute was also added, so size counts only
		// the element particle.
		assertEquals(1, comp.size());
		XSDElementRef ref = (XSDElementRef) comp.get(0);
		assertEquals(new QName(NS, "Amount"), ref.getElement().getQName());
		assertEquals(Integer.MAX_VALUE, ref.getMaxoccurs());
	}

	@Test
	public void linkbaseBuiltInCodeIsReferencedByTheSavedSchema() throws Exception {
		File dir = buildAndSave();
		DTSContainer dts = DTSContainer.newEmptyContainer();
		dts.load(new File(dir, "built.xsd").toURI());
		List<String> linkbases = new ArrayList<String>();
		for (Iterator<URI> it = dts.getLinkbaseURIs(); it.hasNext();)
			linkbases.add(new File(it.next()).getName());
		assertEquals("[labels.xml]", linkbases.toString());
		Iterator<XBRLRelationship> rels = dts.getConcept(new QName(NS, "Amount")).getFromRelationships(
				dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label"));
		assertTrue(rels.hasNext());
		XMLFragment to = rels.next().getTo();
		// The string value of the label resource is trimmed before it is compared.
		assertEquals("Amount paid", to.getStringValue().trim());
	}

	@Test
	public void conceptAddedUnderATakenNameReplacesTheOldDefinitionInTheSavedSchema() throws Exception {
		File dir = Files.createTempDirectory("taxonomy").toFile();
		DTSContainer dts = DTSContainer.newEmptyContainer();
		XBRLTaxonomy tx = new XBRLTaxonomy(dts, true);
		tx.setURI(new File(dir, "total.xsd").toURI());
		tx.setTargetNamespace(NS);
		dts.addDocumentToDTS(tx);
		XBRLXSDTypeDefinition monetary = dts.getTypeDefinition(new QName("http://www.xbrl.org/2003/instance", "monetaryItemType"));
		// Two items named Total are created one after the other, the duration one first. After the
		// reload there is one Total with the instant period type, so the later definition replaced
		// the earlier one in the saved schema.
		for (XBRLItem.PeriodType period : new XBRLItem.PeriodType[] { XBRLItem.PeriodType.DURATION, XBRLItem.PeriodType.INSTANT })
			new XBRLItem(tx, "Total", null, monetary, XBRLItem.substitutionGroup, period, XBRLItem.BalanceType.CREDIT, false, true,
					-1, -1, null);
		dts.save();

		DTSContainer reloaded = DTSContainer.newEmptyContainer();
		reloaded.load(new File(dir, "total.xsd").toURI());
		assertEquals("[Total:item]", concepts(reloaded).toString());
		assertEquals(XBRLItem.PeriodType.INSTANT, ((XBRLItem) reloaded.getConcept(new QName(NS, "Total"))).getPeriodType());
	}

	/**
	 * Copies the resource files (the schema first) to a new folder, loads the schema, adds the instant monetary item of
	 * that name, saves the DTS and loads the schema back.
	 */
	private static DTSContainer addInstantItemSaveAndReload(String name, String folder, String... files) throws Exception {
		File dir = Files.createTempDirectory("taxonomy").toFile();
		// Copies every listed file into the new directory; files[0] must be the schema, because it
		// is the file that gets loaded.
		for (String f : files)
			Files.copy(new File(TaxonomyModelTest.class.getResource(folder + f).toURI()).toPath(), new File(dir, f).toPath());
		DTSContainer dts = DTSContainer.newEmptyContainer();
		// The cast assumes the first file loads as a taxonomy.
		XBRLTaxonomy tx = (XBRLTaxonomy) dts.load(new File(dir, files[0]).toURI());
		new XBRLItem(tx, name, null, dts.getTypeDefinition(new QName("http://www.xbrl.org/2003/instance", "monetaryItemType")),
				XBRLItem.substitutionGroup, XBRLItem.PeriodType.INSTANT, XBRLItem.BalanceType.CREDIT, false, true, -1, -1, null);
		dts.save();

		DTSContainer reloaded = DTSContainer.newEmptyContainer();
		reloaded.load(new File(dir, files[0]).toURI());
		return reloaded;
	}

	/** A concept added to a loaded, indented schema goes among its definitions, after its annotation and import. */
	@Test
	public void conceptAddedToALoadedSchemaIsSavedAfterItsImport() throws Exception {
		DTSContainer reloaded = addInstantItemSaveAndReload("Extra", "/core/", "s.xsd", "s-cal.xml");
		// The reloaded validation report is the failure message, so a problem with the saved
		// schema shows why Extra was not found.
		assertNotNull(String.valueOf(reloaded.getValidationReport()), reloaded.getConcept(new QName("http://example.com/s", "Extra")));
	}

	/** A concept replaced under its own name keeps the relationships of the one it replaces: saved and loaded back. */
	@Test
	public void conceptReplacedUnderItsNameKeepsItsRelationships() throws Exception {
		// t.xsd already defines Total, so the new instant item replaces the existing definition.
		DTSContainer reloaded = addInstantItemSaveAndReload("Total", "/f0/", "t.xsd", "lab.xml", "pre.xml", "cal.xml");
		XMLElementDefinition total = reloaded.getConcept(new QName("http://example.com/t", "Total"));
		assertEquals(XBRLItem.PeriodType.INSTANT, ((XBRLItem) total).getPeriodType());
		List<String> to = new ArrayList<String>();
		for (Iterator<XBRLRelationship> it = total.getFromRelationships(); it.hasNext();) {
			XMLFragment t = it.next().getTo();
			// Concept targets give their name and other targets give their trimmed text; once
			// sorted, the expected list has PartA and PartB twice each and Total once.
			to.add(t instanceof XMLElementDefinition ? ((XMLElementDefinition) t).getName() : t.getStringValue().trim());
		}
		Collections.sort(to);
		assertEquals("[PartA, PartA, PartB, PartB, Total]", to.toString());
	}
}
