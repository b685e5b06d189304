/*
 * Tests DTS containers built with newEmptyContainer and loaded from class-path resources. A
 * class-level licence grant comes first, container() asks for the XBRL21Core processor only, and
 * describe renders a report so every failed assertion shows its findings. The tests follow the
 * load status sequence, validation of a consistent and an off-total instance, a discovery failure
 * that leaves the container in ERROR with its report filled, the processor sequence from an empty
 * or blank-separated property, attribute clone equality, and counting in an indexed fragment
 * content.
 */
package com.elbeno.xbrl.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyCalculationMismatch;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.instance.XBRLSchemaRef;
import com.elbeno.xbrl.om.utr.errors.UTRValidationInconsistency;
import com.rs.lic.TestLicence;

public class DTSContainerTest {

	/**
	 * Target namespace of the test taxonomy's concepts.
	 */
	static final String NS = "http://example.com/t";

	@BeforeClass
	public static void licensed() {
		// Granted before any container is created in the class.
		TestLicence.grant("API", "XBRL21");
	}

	static URI resource(String name) throws Exception {
		// The leading slash resolves the name from the class-path root.
		return DTSContainerTest.class.getResource("/" + name).toURI();
	}

	static DTSContainer container() throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		return DTSContainer.newEmptyContainer(props);
	}

	@Test
	public void consistentInstanceLoadsAndValidatesClean() throws Exception {
		DTSContainer dts = container();
		List<Object> statuses = new ArrayList<>();
		// Records each status change in the order it fires.
		dts.addPropertyChangeListener("STATUS_CHANGED", e -> statuses.add(e.getNewValue()));
		dts.load(resource("f0/ok.xbrl"));
		assertEquals(Arrays.asList(DTSContainer.Status.DISCOVERY, DTSContainer.Status.DISCOVERED,
				DTSContainer.Status.SCHEMAVALIDATION, DTSContainer.Status.INFOSET, DTSContainer.Status.LOADED), statuses);
		for (String c : new String[] { "Total", "PartA", "PartB" }) {
			assertNotNull(c, dts.getConcept(new QName(NS, c)));
		}
		// The first taxonomy for the namespace was read from the class-path schema.
		assertEquals(resource("f0/t.xsd"), dts.getTaxonomyByNamespace(NS).next().getDocumentURI());
		XBRLValidationReport report = dts.validate();
		assertTrue(describe(report), report.isEmpty());
	}

	@Test
	public void totalThatIsOffIsACalculationInconsistency() throws Exception {
		DTSContainer dts = container();
		dts.load(resource("f0/bad.xbrl"));
		XBRLValidationReport report = dts.validate();
		// An off total is an inconsistency, not an exception.
		assertEquals(describe(report), 0, report.getExceptionsCount());
		assertEquals(describe(report), 1, report.getInconsistenciesCount());
	}

	@Test
	public void missingSchemaRefTargetIsADiscoveryError() throws Exception {
		DTSContainer dts = container();
		try {
			dts.load(resource("discovery/missing.xbrl"));
			fail("loading an instance whose schemaRef target is missing");
		} catch (DTSDiscoveryException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("An error occurred while reading missing.xsd (referenced from missing.xbrl)"));
		}
		// Even though load threw, the container ends in ERROR and keeps the failure in its report.
		assertEquals(DTSContainer.Status.ERROR, dts.getStatus());
		XBRLValidationReport report = dts.getValidationReport();
		assertEquals(describe(report), 1, report.getExceptionsCount());
		String message = report.getExceptions().next().getMessage();
		assertTrue(message, message.contains("missing.xsd (referenced from missing.xbrl)"));
	}

	@Test
	public void withoutProcessorsSequenceTheCoreValidates() throws Exception {
		// Empty properties, yet the core calculation check still runs.
		DTSContainer dts = DTSContainer.newEmptyContainer(new Properties());
		dts.load(resource("f0/bad.xbrl"));
		XBRLValidationReport report = dts.validate();
		assertEquals(describe(report), 1, report.getInconsistenciesCount());
		assertTrue(describe(report), report.getInconsistencies().next() instanceof XBRLInconsistencyCalculationMismatch);
	}

	@Test
	public void processorsSequenceMayBeBlankSeparated() throws Exception {
		Properties props = new Properties();
		// Space-separated names enable both the core and the UTR processor.
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core UTR");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(resource("utr/pure.xbrl"));
		XBRLValidationReport report = dts.validate();
		int utr = 0;
		for (Iterator<XBRLInconsistency> i = report.getInconsistencies(); i.hasNext();) {
			// Only UTR findings are counted, because core findings may sit in the same report.
			if (i.next() instanceof UTRValidationInconsistency)
				utr++;
		}
		assertEquals(describe(report), 1, utr);
	}

	@Test
	public void arcAttributeAndItsCloneWithoutParentAreOneHashKey() throws Exception {
		DTSContainer dts = container();
		// The schema is loaded on its own, with no instance.
		dts.load(resource("f0/t.xsd"));
		// cal.xml: Total to PartA, weight="1" (xs:decimal)
		XBRLRelationship r = dts.getConcept(new QName(NS, "Total"))
				.getFromRelationships(dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item")).next();
		XBRLAttribute weight = null;
		for (Iterator<XBRLAttribute> it = r.getAttributes(); it.hasNext();) {
			XBRLAttribute a = it.next();
			if ("weight".equals(a.getNodeName().getLocalPart()))
				weight = a;
		}
		assertNotNull(weight.getParent());
		XBRLAttribute clone = weight.clone();
		assertEquals(weight, clone);
		// Equal objects must share a hash code, else the set below would keep both.
		assertEquals(weight.hashCode(), clone.hashCode());
		assertEquals(1, new HashSet<XBRLAttribute>(Arrays.asList(weight, clone)).size());
	}

	@Test
	public void contentCountingOneClassTakesAnItemOfAnother() throws Exception {
		DTSContainer dts = container();
		// A root fragment's content that counts XBRLSchemaRef children apart from the total.
		FastXMLFragmentContent<XMLFragment> content = new FastXMLFragmentContent<XMLFragment>(new XMLFragment(dts, "root"), null, XBRLSchemaRef.class);
		XMLFragment item = new XMLFragment(dts, "item");
		content.addIndex(item);
		assertEquals(1, content.size());
		// The item is a plain XMLFragment, so it adds to the total only.
		assertEquals(0, content.size(XBRLSchemaRef.class));
		content.removeIndex(item);
		// Removing the item takes the total back to zero.
		assertEquals(0, content.size());
	}

	static String describe(XBRLValidationReport r) {
		// Exceptions first, then inconsistencies, one line each as simple class name and message.
		StringBuilder sb = new StringBuilder();
		for (Iterator<XBRLValidationException> i = r.getExceptions(); i.hasNext();) {
			XBRLValidationException e = i.next();
			sb.append(e.getClass().getSimpleName()).append(": ").append(e.getMessage()).append('\n');
		}
		for (Iterator<XBRLInconsistency> i = r.getInconsistencies(); i.hasNext();) {
			XBRLInconsistency e = i.next();
			sb.append(e.getClass().getSimpleName()).append(": ").append(e.getMessage()).append('\n');
		}
		return sb.toString();
	}
}
