/*
 * Loads test taxonomies and instances from the /f0 classpath folder into a container that runs
 * only the XBRL21Core processor, then checks two things: where an imported official schema was
 * read from, and what validation reports for an unknown currency. The licence grant in
 * @BeforeClass runs once before any test. f0 turns a resource name into a URI. container gives
 * each test its own empty container, so loads do not carry over between tests.
 */
package com.elbeno.xbrl.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Iterator;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.rs.lic.TestLicence;

public class XBRLTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	static URI f0(String name) throws Exception {
		// Class.getResource returns null for a missing resource, so a misspelt name fails here on
		// toURI.
		return XBRLTest.class.getResource("/f0/" + name).toURI();
	}

	static DTSContainer container() throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		return DTSContainer.newEmptyContainer(props);
	}

	@Test
	public void officialSchemaImportedByItsURLLoadsFromTheEmbeddedCopy() throws Exception {
		DTSContainer dts = container();
		dts.load(f0("t.xsd"));
		// The lookup answers an iterator, because several taxonomies may share a namespace; only
		// the first one is examined.
		Iterator<XBRLTaxonomy> it = dts.getTaxonomyByNamespace("http://www.xbrl.org/2003/instance");
		assertTrue(it.hasNext());
		assertEquals("http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd", it.next().getDocumentURI().toString());
	}

	@Test
	public void unknownCurrencyIsReported() throws Exception {
		DTSContainer dts = container();
		dts.load(f0("xyz.xbrl"));
		XBRLValidationReport report = dts.validate();
		// Only the first of the three exceptions is inspected, so the test relies on the currency
		// error coming first in the report.
		assertEquals(3, report.getExceptionsCount());
		XBRLValidationException e = report.getExceptions().next();
		assertTrue(e.getMessage(), e.getMessage().contains("XYZ is not an ISO 4217 currency code"));
	}
}
