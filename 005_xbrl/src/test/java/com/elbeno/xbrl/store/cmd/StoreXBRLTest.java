/*
 * Tests the StoreXBRL and FixSchema command tools on the shared PostgreSQL database, after the F0
 * instance is stored once for the class, by querying the stored facts, taxonomies and concepts
 * with HQL. Each main runs through StoredF0.exitCode, so Integer.MIN_VALUE means it returned and
 * any other number is its System.exit status.
 */
package com.elbeno.xbrl.store.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

public class StoreXBRLTest {
	/**
	 * Temporary folder of the stored F0 files, whose file: URIs are the keys the queries look up.
	 */
	private static File data;

	@BeforeClass
	public static void store() throws Exception {
		data = StoredF0.store();
	}

	@Test
	public void storedInstanceIsFoundByHqlWithItsFactValues() {
		Session session = StoredF0.openSession();
		try {
			// Instances are keyed by URI text, so the parameter is built the same way the file was
			// stored.
			String uri = new File(data, "ok.xbrl").toURI().toString();
			@SuppressWarnings("unchecked")
			List<Object[]> rows = session.createQuery("select f.concept.conceptName, f.doubleValue from XBRLFactDouble f "
					+ "where f.instance.URI = :u order by f.concept.conceptName").setParameter("u", uri).list();
			// Ordering by concept name fixes the rows: PartA 60, PartB 40, Total 100.
			assertEquals(3, rows.size());
			assertEquals("PartA", rows.get(0)[0]);
			assertEquals(60.0, (Double) rows.get(0)[1], 0);
			assertEquals("PartB", rows.get(1)[0]);
			assertEquals(40.0, (Double) rows.get(1)[1], 0);
			assertEquals("Total", rows.get(2)[0]);
			assertEquals(100.0, (Double) rows.get(2)[1], 0);
			assertEquals(1L, session.createQuery("select count(*) from XBRLTaxonomy where URI = :u")
					.setParameter("u", new File(data, "t.xsd").toURI().toString()).uniqueResult());
		} finally {
			session.close();
		}
	}

	@Test
	public void storingAFileThatDoesNotExistGivesTheUsage() {
		java.io.StringWriter log = new java.io.StringWriter();
		// The cast to the log4j core Logger exposes addAppender, so the tool's messages are
		// captured one per line.
		org.apache.logging.log4j.core.Logger logger = (org.apache.logging.log4j.core.Logger) StoreXBRL.log;
		org.apache.logging.log4j.core.Appender appender = org.apache.logging.log4j.core.appender.WriterAppender.createAppender(
				org.apache.logging.log4j.core.layout.PatternLayout.newBuilder().withPattern("%m%n").build(), null, log, "test", false, true);
		appender.start();
		logger.addAppender(appender);
		int rc;
		try {
			rc = StoredF0.exitCode(() -> StoreXBRL.main(new String[] { new File(data, "missing.xbrl").getPath() }));
		} finally {
			// Removing the appender in finally keeps it off the shared logger for later tests.
			logger.removeAppender(appender);
		}
		assertEquals(-1, rc);
		assertTrue(log.toString(), log.toString().startsWith("Usage: StoreXBRL [-x url] [-u] [files]"));
	}

	@Test
	public void storingAFileOfTheWorkingFolderByItsNameStoresIt() throws Exception {
		// The nanoTime suffix gives a fresh name in the working folder, passed without any path.
		String name = "plain" + System.nanoTime() + ".xsd";
		File xsd = new File(name).getAbsoluteFile();
		try (InputStream in = StoreXBRLTest.class.getResourceAsStream("/fixschema/shop.xsd")) {
			// The target namespace is rewritten so this copy differs from the shop fixture stored
			// by another test.
			Files.writeString(xsd.toPath(), new String(in.readAllBytes(), "UTF-8").replace("http://example.com/shop", "http://example.com/plain"));
		}
		int rc;
		try {
			rc = StoredF0.exitCode(() -> StoreXBRL.main(new String[] { name }));
		} finally {
			xsd.delete();
		}
		assertEquals(Integer.MIN_VALUE, rc);
		Session session = StoredF0.openSession();
		try {
			assertEquals(1L, session.createQuery("select count(*) from XBRLTaxonomy where URI = :u").setParameter("u", xsd.toURI().toString()).uniqueResult());
		} finally {
			session.close();
		}
	}

	@Test
	public void fixSchemaWithASchemaThatIsNoUrlGivesTheUsage() {
		String xsd = new File(data, "t.xsd").toURI().toString();
		// Here -x gets a bare file name rather than a URL and the tool must exit with -1.
		assertEquals(-1, StoredF0.exitCode(() -> FixSchema.main(new String[] { "-ep", xsd, "-x", "t.xsd" })));
	}

	@Test
	public void fixSchemaRestoresTheStoredTaxonomy() throws Exception {
		String xsd = new File(data, "t.xsd").toURI().toString();
		int rc = StoredF0.exitCode(() -> FixSchema.main(new String[] { "-ep", new File(data, "ok.xbrl").toURI().toString(), "-x", xsd }));
		assertEquals(Integer.MIN_VALUE, rc);
		Session session = StoredF0.openSession();
		try {
			assertEquals(1L, session.createQuery("select count(*) from XBRLTaxonomy where URI = :u").setParameter("u", xsd).uniqueResult());
			// Three concepts must remain under the taxonomy after the fix.
			assertEquals(3L, session.createQuery("select count(*) from XBRLConcept c where c.parent.URI = :u").setParameter("u", xsd).uniqueResult());
		} finally {
			session.close();
		}
	}

	@Test
	public void fixSchemaStoresANewConceptOnceUnderItsName() throws Exception {
		File xsd = new File(Files.createTempDirectory("shop").toFile(), "shop.xsd");
		try (InputStream in = StoreXBRLTest.class.getResourceAsStream("/fixschema/shop.xsd")) {
			Files.copy(in, xsd.toPath());
		}
		assertEquals(Integer.MIN_VALUE, StoredF0.exitCode(() -> StoreXBRL.main(new String[] { xsd.getPath() })));
		// A Plums element is appended to the already stored schema, giving FixSchema one new
		// concept.
		Files.writeString(xsd.toPath(), Files.readString(xsd.toPath()).replace("</xs:schema>", "<xs:element id=\"shop_Plums\" "
				+ "name=\"Plums\" type=\"xbrli:monetaryItemType\" substitutionGroup=\"xbrli:item\" xbrli:periodType=\"duration\"/></xs:schema>"));
		String uri = xsd.toURI().toString();
		// Running the fix twice checks that Plums is stored once; the exit codes are not checked.
		for (int run = 0; run < 2; run++) {
			StoredF0.exitCode(() -> FixSchema.main(new String[] { "-ep", uri }));
		}
		Session session = StoredF0.openSession();
		try {
			assertEquals("[Apples, Plums]", session.createQuery("select c.conceptName from XBRLConcept c where c.parent.URI = :u "
					+ "order by c.conceptName").setParameter("u", uri).list().toString());
		} finally {
			session.close();
		}
	}
}
