/*
 * Checks that stored XBRL data can be read back from the database. The first test renames the data
 * directory so the files are gone. It then loads the entry instance through a DTSContainer whose
 * resolver is a DatabaseUriResolver wrapping the container's own. It expects the PartB concept and
 * a validation without exceptions. The second test stores a schema with a tuple through StoreXBRL
 * and checks the stored tuple's substitution group.
 */
package com.elbeno.xbrl.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.store.cmd.StoreXBRL;
import com.elbeno.xbrl.store.cmd.StoredF0;

public class DatabaseUriResolverTest {
	private static File data;

	@BeforeClass
	public static void store() throws Exception {
		data = StoredF0.store();
	}

	@Test
	public void storedDTSLoadsBackFromTheDatabaseAndValidates() throws Exception {
		URI entry = new File(data, "ok.xbrl").toURI();
		// Renaming keeps the files, so finally can put the directory back for other tests.
		// renameTo returns false on failure, which the assertion catches.
		File away = new File(data.getPath() + ".away");
		assertTrue(data.renameTo(away));
		Session session = StoredF0.openSession();
		try {
			// The entry file is gone, so anything loaded must come from the database session.
			assertFalse(new File(data, "ok.xbrl").exists());
			DTSContainer dts = DTSContainer.newEmptyContainer();
			dts.installDTSURIResolver(new DatabaseUriResolver(dts.getDTSURIResolver(), session));
			XBRLDocument doc = dts.load(entry);
			// The loaded document keeps its file: URI although its bytes came from the database.
			assertEquals(entry, doc.getDocumentURI());
			assertTrue(dts.getConcept(new javax.xml.namespace.QName("http://example.com/t", "PartB")) != null);
			XBRLValidationReport report = dts.validate();
			assertEquals(0, report.getExceptionsCount());
		} finally {
			session.close();
			// Restores the directory even when an assertion above fails.
			away.renameTo(data);
		}
	}

	@Test
	public void storedTupleKeepsItsSubstitutionGroup() throws Exception {
		File xsd = new File(Files.createTempDirectory("tuple").toFile(), "basket.xsd");
		// A small schema: the item Price and the tuple Basket, which holds one Price. The XBRL
		// instance schema is imported from its http address.
		Files.writeString(xsd.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xbrli=\"http://www.xbrl.org/2003/instance\"\n"
				+ "  xmlns:b=\"http://example.com/basket\" targetNamespace=\"http://example.com/basket\" elementFormDefault=\"qualified\">\n"
				+ "  <xs:import namespace=\"http://www.xbrl.org/2003/instance\" schemaLocation=\"http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd\"/>\n"
				+ "  <xs:element id=\"b_Price\" name=\"Price\" type=\"xbrli:monetaryItemType\" substitutionGroup=\"xbrli:item\" xbrli:periodType=\"instant\"/>\n"
				+ "  <xs:element id=\"b_Basket\" name=\"Basket\" substitutionGroup=\"xbrli:tuple\">\n"
				+ "    <xs:complexType><xs:complexContent><xs:restriction base=\"xs:anyType\">\n"
				+ "      <xs:sequence><xs:element ref=\"b:Price\"/></xs:sequence>\n"
				+ "      <xs:attribute name=\"id\" type=\"xs:ID\" use=\"optional\"/>\n"
				+ "    </xs:restriction></xs:complexContent></xs:complexType>\n"
				+ "  </xs:element>\n"
				+ "</xs:schema>\n");
		// StoreXBRL is expected to leave the exit code at Integer.MIN_VALUE.
		assertEquals(Integer.MIN_VALUE, StoredF0.exitCode(() -> StoreXBRL.main(new String[] { xsd.getPath() })));
		Session session = StoredF0.openSession();
		try {
			XBRLTuple tuple = (XBRLTuple) session.createQuery("from XBRLTuple where conceptName = 'Basket'").uniqueResult();
			// The substitution group is stored as the name tuple with the XBRL instance namespace,
			// not as the prefixed xbrli:tuple of the schema text.
			assertEquals("tuple", tuple.getSubstitutionGroup().getName());
			assertEquals("http://www.xbrl.org/2003/instance", tuple.getSubstitutionGroup().getNamespace().getNamespace());
		} finally {
			session.close();
		}
	}
}
