package com.elbeno.xbrl.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elbeno.xbrl.comparator.DTSComparator;
import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.comparator.Path;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.rs.lic.TestLicence;

/**
 * Comparison of two versions of a small taxonomy (v2 adds the concept PartC and revises the label of PartA) and the
 * round trip of a versioning report: written by ReportWriter, read back by VlVersioningProcessor.
 */
public class VersioningReportTest {

	private static final String VERSIONING_DTS = "versioning-2008-02-01.xsd";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void licence() {
		TestLicence.grant("API", "XBRL21", "VP");
	}

	private static URI res(String name) throws Exception {
		return VersioningReportTest.class.getResource("/versioning/" + name).toURI();
	}

	private static DTSContainer load(String name) throws Exception {
		DTSContainer dts = DTSContainer.newEmptyContainer();
		dts.load(res(name));
		return dts;
	}

	private static List<String> rootNotes(DTSComparator c) {
		List<String> notes = new ArrayList<>();
		for (Iterator<Event> i = c.getEvents(); i.hasNext();) {
			notes.add(i.next().getNote());
		}
		return notes;
	}

	/** The events under an event, each once (cached comparisons share children), in the order met. */
	private static void all(Event e, Set<Event> out) {
		if (e != null && out.add(e)) {
			for (Event c : e.getChildren()) {
				all(c, out);
			}
		}
	}

	private static List<Event> endings(DTSComparator c) {
		Set<Event> events = new LinkedHashSet<>();
		for (Iterator<Event> i = c.getEvents(); i.hasNext();) {
			all(i.next(), events);
		}
		List<Event> out = new ArrayList<>();
		for (Event e : events) {
			if (e.isEnding()) {
				out.add(e);
			}
		}
		return out;
	}

	@Test
	public void comparisonFindsTheAddedConceptAndTheRevisedLabel() throws Exception {
		DTSComparator c = new DTSComparator(load("v1/t.xsd"), load("v2/t.xsd"));
		c.compare();

		assertEquals("[Item: t:PartA with Item: t:PartA, Item: t:PartC is new in DTS2]", rootNotes(c).toString());
		List<Event> leaves = endings(c);
		assertEquals(2, leaves.size());
		Event value = leaves.get(0);
		assertEquals("EvValue", value.getEventName());
		assertEquals("Part A", value.getFrom().getFragment().getStringValue());
		assertEquals("Part A (revised)", value.getTo().getFragment().getStringValue());
		// the label change is reached from the concept through its label relationship
		assertEquals("[EvConceptRelationshipFrom, EvTarget, EvValue]", names(value.getPath()));
		assertEquals("EvConceptNew", leaves.get(1).getEventName());
		assertEquals("PartC", ((XMLElementDefinition) leaves.get(1).getTo().getFragment()).getName());
	}

	@Test
	public void sameTaxonomyGivesNoEvents() throws Exception {
		DTSComparator c = new DTSComparator(load("v1/t.xsd"), load("v1/t.xsd"));
		c.compare();

		assertEquals("[]", rootNotes(c).toString());
	}

	private static String names(Path p) {
		List<String> n = new ArrayList<>();
		for (Event e : p) {
			n.add(e.getEventName());
		}
		return n.toString();
	}

	/** A versioning taxonomy named by a location inside a jar ("jar:file:...!/") is read. */
	@Test
	public void versioningSchemaIsReadFromAJar() throws Exception {
		File jar = new File(tmp.getRoot(), "009.jar");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jar))) {
			z.putNextEntry(new ZipEntry(VERSIONING_DTS));
			z.write(Files.readAllBytes(new File(VersioningReportTest.class
					.getResource("/com/elbeno/xbrl/om/official/www.xbrl.org/2008/" + VERSIONING_DTS).toURI()).toPath()));
		}
		VlVersioningProcessor vp = new VlVersioningProcessor("jar:" + jar.toURI() + "!/" + VERSIONING_DTS, null);
		DTSContainer dts = DTSContainer.newEmptyContainer();
		XBRLTaxonomy taxonomy = (XBRLTaxonomy) dts.load(vp.getVersioningDTSLocation());
		assertNotNull(String.valueOf(dts.getValidationReport()), taxonomy);
		assertEquals("http://xbrl.org/2008/versioning", taxonomy.getTargetNamespace());
		assertNotNull(taxonomy.getElementDefinitionByName("version"));
	}

	@Test
	public void reportRoundTripKeepsTheDTSsTheEventsAndTheDocumentedAction() throws Exception {
		VlVersioningProcessor vp = new VlVersioningProcessor(VERSIONING_DTS, null, load("v1/t.xsd"), load("v2/t.xsd"));
		vp.getComparator().compare();
		Event added = endings(vp.getComparator()).get(1);
		Action action = new Action();
		action.setNodeName("a1");
		action.addText("PartC added");
		EventGroup group = new EventGroup();
		group.add(added.getPath());
		action.addEventGroup(group);
		vp.addAction(action);

		File report = new File(tmp.getRoot(), "report.xbrl");
		new ReportWriter(report.toURI(), vp, "Example Co", null, null, null, "http://example.com/scheme", vp.getComparator(),
				true, "report-generic-linkbase.xml").writeReport();

		String xml = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<ver:toConceptId ver:concept=\"t:PartC\"/>"));
		// the versioning schema is named by its official URL, not where this machine found it (a jar: URL when 009 is a
		// jar, which no other machine reads)
		assertTrue(xml, xml.contains("xlink:href=\"http://www.xbrl.org/2008/versioning-2008-02-01.xsd\""));
		// the report refers to the generic linkbase, whose label element is declared by generic-label.xsd
		assertTrue(xml, xml.contains("xlink:href=\"report-generic-linkbase.xml\""));
		String linkbase = new String(Files.readAllBytes(new File(tmp.getRoot(), "report-generic-linkbase.xml").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(linkbase, linkbase.contains("http://xbrl.org/2008/label http://www.xbrl.org/2008/generic-label.xsd"));

		DTSContainer dts = DTSContainer.newEmptyContainer();
		XBRLInstance instance = (XBRLInstance) dts.load(report.toURI());
		assertNotNull(String.valueOf(dts.getValidationReport()), instance);
		VlVersioningProcessor read = new VlVersioningProcessor(VERSIONING_DTS, null, instance);
		assertEquals(res("v1/t.xsd"), read.getComparator().getFromDTS().getRootURI());
		assertEquals(res("v2/t.xsd"), read.getComparator().getToDTS().getRootURI());
		read.getComparator().compare();
		assertEquals("[Item: t:PartA with Item: t:PartA, Item: t:PartC is new in DTS2]", rootNotes(read.getComparator()).toString());

		assertEquals(1, read.getActions().size());
		Action readAction = read.getActions().iterator().next();
		// the action's text comes back through the generic linkbase the report refers to
		assertEquals("PartC added", readAction.getText().next());
		Iterator<EventGroup> groups = readAction.getEventGroups();
		EventGroup readGroup = groups.next();
		assertEquals(1, readGroup.size());
		Event readEvent = readGroup.get(0).get(0);
		assertEquals(Event.EV_CONCEPT_NEW, readEvent.getType());
		assertEquals("PartC", ((XMLElementDefinition) readEvent.getTo().getFragment()).getName());
	}

	/** The report context (company, scheme, period and instant) is saved with the report. */
	@Test
	public void reportKeepsItsContext() throws Exception {
		VlVersioningProcessor vp = new VlVersioningProcessor(VERSIONING_DTS, null, load("v1/t.xsd"), load("v2/t.xsd"));
		File report = new File(tmp.getRoot(), "report.xbrl");
		new ReportWriter(report.toURI(), vp, "Example Co", "2024-01-01", "2024-12-31", "2024-12-31", "http://example.com/scheme",
				vp.getComparator(), true, "report-generic-linkbase.xml").writeReport();

		String xml = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<xbrli:identifier scheme=\"http://example.com/scheme\">Example Co</xbrli:identifier>"));
		assertTrue(xml, xml.contains("<xbrli:startDate>2024-01-01</xbrli:startDate>"));
		assertTrue(xml, xml.contains("<xbrli:instant>2024-12-31</xbrli:instant>"));
	}

	/** c1: Revenue = Sales; c2 changes the label of Sales and the weight of Sales in Revenue. */
	@Test
	public void eachChangeIsReportedOnceUnderItsConcept() throws Exception {
		DTSComparator c = new DTSComparator(load("c1/t.xsd"), load("c2/t.xsd"));
		c.compare();

		List<String> changes = new ArrayList<>();
		for (Event e : endings(c)) {
			Event root = e;
			while (root.getParent() != null) {
				root = root.getParent();
			}
			changes.add(root.getNote() + ": " + e);
		}
		assertEquals("[Item: t:Revenue with Item: t:Revenue: EvAttributesInequality From DTS:Attribute: weight=1 To DTS:Attribute: weight=0.5, "
				+ "Item: t:Sales with Item: t:Sales: EvValue From DTS:Resource: Value is \"Sales\" To DTS:Resource: Value is \"Net sales\"]",
				changes.toString());
	}

	/**
	 * Compares c1 with c2, documents an action on the first event of that name under the concept, writes the report
	 * and reads it back: the path of the action's event as read.
	 */
	private Path actionReadBack(String concept, String eventName) throws Exception {
		return readBack(actionReport("c", concept, eventName));
	}

	/**
	 * Compares &lt;pair&gt;1 with &lt;pair&gt;2, documents an action on the first event of that name under the concept and
	 * writes the report.
	 */
	private File actionReport(String pair, String concept, String eventName) throws Exception {
		VlVersioningProcessor vp = new VlVersioningProcessor(VERSIONING_DTS, null, load(pair + "1/t.xsd"), load(pair + "2/t.xsd"));
		vp.getComparator().compare();
		Set<Event> events = new LinkedHashSet<>();
		for (Iterator<Event> i = vp.getComparator().getEvents(); i.hasNext();) {
			Event root = i.next();
			if (root.getNote().startsWith("Item: t:" + concept + " ")) {
				all(root, events);
			}
		}
		Action action = new Action();
		action.setNodeName("a1");
		action.addText(eventName);
		EventGroup group = new EventGroup();
		for (Event e : events) {
			if (e.getEventName().equals(eventName)) {
				group.add(e.getPath());
				break;
			}
		}
		action.addEventGroup(group);
		vp.addAction(action);
		File report = new File(tmp.getRoot(), "report.xbrl");
		new ReportWriter(report.toURI(), vp, "Example Co", null, null, null, "http://example.com/scheme", vp.getComparator(),
				true, "report-generic-linkbase.xml").writeReport();
		return report;
	}

	/** Reads a report back: the path of its one action's event as read. */
	private static Path readBack(File report) throws Exception {
		DTSContainer dts = DTSContainer.newEmptyContainer();
		XBRLInstance instance = (XBRLInstance) dts.load(report.toURI());
		assertNotNull(String.valueOf(dts.getValidationReport()), instance);
		VlVersioningProcessor read = new VlVersioningProcessor(VERSIONING_DTS, null, instance);
		assertEquals(1, read.getActions().size());
		return read.getActions().iterator().next().getEventGroups().next().get(0);
	}

	/** A label change: the report holds the label relationship's target event, which the versioning schema ends there. */
	@Test
	public void actionOnALabelChangeReadsBackAsTheChangedTargetOfTheLabelRelationship() throws Exception {
		Path read = actionReadBack("Sales", "EvValue");
		assertEquals("[EvConceptRelationshipFrom, EvTarget]", names(read));
		assertEquals("Net sales", ((XBRLRelationship) read.get(1).getTo().getFragment()).getTo().getStringValue());
	}

	@Test
	public void actionOnAWeightChangeReadsBackWithBothWeights() throws Exception {
		Path read = actionReadBack("Revenue", "EvAttributesInequality");
		assertEquals("[EvConceptRelationshipFrom, EvRelationshipAttribute, EvAttributesInequality]", names(read));
		assertEquals("1", read.get(2).getFrom().getAttribute().getStringValue());
		assertEquals("0.5", read.get(2).getTo().getAttribute().getStringValue());
	}

	/** An action on an inner event documents the changes under it; the void events among its children are passed over. */
	@Test
	public void actionOnAnInnerEventReadsBackWithTheChangeUnderIt() throws Exception {
		assertEquals("[EvConceptRelationshipFrom, EvTarget]", names(actionReadBack("Sales", "EvConceptRelationshipFrom")));
	}

	/**
	 * n1/n2: the weight change of c1/c2 on an arc that also has the attribute t:note. The report names that attribute
	 * inline in the relationship ids; read with another prefix for its namespace, the relationship is still found.
	 */
	@Test
	public void inlineAttributeIdWithItsOwnPrefixIsReadBack() throws Exception {
		File report = actionReport("n", "Revenue", "EvAttributesInequality");
		String xml = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("ver:attributeXPath=\"@t:note\""));
		xml = xml.replace("xmlns:t=\"http://example.com/t\"", "xmlns:u=\"http://example.com/t\"").replace("\"t:", "\"u:")
				.replace("\"@t:", "\"@u:");
		Files.write(report.toPath(), xml.getBytes(StandardCharsets.UTF_8));

		Path read = readBack(report);
		assertEquals("[EvConceptRelationshipFrom, EvRelationshipAttribute, EvAttributesInequality]", names(read));
		XBRLRelationship from = (XBRLRelationship) read.get(1).getFrom().getFragment();
		assertEquals("net", from.getAttribute(new QName("http://example.com/t", "note")).getStringValue());
	}
}
