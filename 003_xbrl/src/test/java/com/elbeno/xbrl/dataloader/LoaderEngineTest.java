/*
 * Loads the F0 instance ok.xbrl into an in-memory HSQLDB database through loader process files and
 * checks the rows. One static connection, opened in setUp and closed in tearDown, keeps the
 * database alive. Every driver configuration connects to the same URL, so all tests share the
 * tables FACTS and TOTALS. Each test builds a LoaderEngine from a .xbrle file, either a resource
 * under /loader or one written into the per-test temporary folder. It calls
 * newLoaderContext().load on the instance and reads the tables back with rows. Tests that write
 * into a shared table clear it so that the exact row checks still hold whatever the run order.
 */
package com.elbeno.xbrl.dataloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elbeno.xbrl.om.DTSContainer;
import com.rs.lic.TestLicence;

/**
 * Loading an instance of the F0 taxonomy into a database table through a loader process file and the SQL driver.
 */
public class LoaderEngineTest {

	/**
	 * Besides keeping the database alive, this connection serves every query and statement of the
	 * tests.
	 */
	private static Connection keep;

	/**
	 * A new folder is made for each test. write puts files in it, so relative config names such as
	 * driver.xml resolve beside load.xbrle.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception {
		// The features are granted once for the whole class and revoked in tearDown.
		TestLicence.grant("API", "XBRL21", "MAP");
		// the in-memory database lives as long as one connection stays open
		keep = DriverManager.getConnection("jdbc:hsqldb:mem:loadertest", "SA", "");
		try (Statement s = keep.createStatement()) {
			// DECIMAL(12,2) is why values read back with two decimals, for example 60 as 60.00.
			s.execute("CREATE TABLE FACTS (CONCEPT VARCHAR(40), ENTITY VARCHAR(40), VAL DECIMAL(12,2))");
			s.execute("CREATE TABLE TOTALS (ENTITY VARCHAR(40), ENDDATE DATE, VAL DECIMAL(12,2))");
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		keep.close();
		TestLicence.revoke();
	}

	/**
	 * Each row becomes its columns joined by single spaces. A SQL NULL would print as null, while
	 * an empty string leaves only the separator, so ('', 100) gives " 100.00".
	 */
	private static List<String> rows(String sql) throws Exception {
		List<String> r = new ArrayList<String>();
		try (Statement s = keep.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					sb.append(i > 1 ? " " : "").append(rs.getString(i));
				}
				r.add(sb.toString());
			}
		}
		return r;
	}

	private static URI res(String name) throws Exception {
		return LoaderEngineTest.class.getResource("/loader/" + name).toURI();
	}

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * A loader process file for the F0 taxonomy whose SQL driver runs the given statement for the Total fact.
	 */
	private URI loaderWithStatement(String sql) throws Exception {
		// The identifier named total holds the SQL, which the event below selects through
		// mapRef="total".
		write("driver.xml", "<s:sqlDriver xmlns:s=\"http://www.reportingstandard.com/loader/driver/SQLDriver-2008\" xmlns:xbrli=\"http://www.xbrl.org/2003/instance\">"
				+ "<s:connection><s:url>jdbc:hsqldb:mem:loadertest</s:url><s:user>SA</s:user><s:password></s:password></s:connection>"
				+ "<s:identifier name=\"total\">" + sql + "</s:identifier></s:sqlDriver>");
		// config="driver.xml" is relative and resolves to the file just written in the same
		// folder. The event fires only for t:Total.
		write("transformer.xml", "<lo:transformer xmlns:lo=\"http://reportingstandard.com/loader-2008\" xmlns:t=\"http://example.com/t\">"
				+ "<lo:datatargets><lo:driver id=\"db\" class=\"com.elbeno.xbrl.dataloader.target.SQLDriver\" config=\"driver.xml\"/></lo:datatargets>"
				+ "<lo:dataevents><lo:event mapRef=\"total\" driverRef=\"db\"><lo:conceptNameFilter>t:Total</lo:conceptNameFilter></lo:event></lo:dataevents>"
				+ "</lo:transformer>");
		// The F0 schema is named by its resource URI, and the transformer by its name in the
		// temporary folder.
		return write("load.xbrle", "<loader:loader xmlns:loader=\"http://reportingstandard.com/loader-proc-2008\"><loader:dts>"
				+ "<loader:file>" + res("t.xsd") + "</loader:file><loader:transformer configFile=\"transformer.xml\"/></loader:dts></loader:loader>").toURI();
	}

	@Test
	public void instanceLoadsIntoDatabaseTables() throws Exception {
		LoaderEngine engine = new LoaderEngine(LoaderEngineTest.class.getResource("/loader/loader.xbrle").toURI(), 0, true, null);
		File inst = new File(LoaderEngineTest.class.getResource("/loader/ok.xbrl").toURI());
		Object[] result = engine.newLoaderContext().load(new StreamSource(inst));
		// A successful load returns a single TRUE.
		assertArrayEquals(new Object[] { Boolean.TRUE }, result);
		// ORDER BY fixes the order, so PartA comes before PartB.
		assertEquals("[PartA 529900ABCDEFGHIJKL19 60.00, PartB 529900ABCDEFGHIJKL19 40.00]",
				rows("SELECT CONCEPT, ENTITY, VAL FROM FACTS ORDER BY CONCEPT").toString());
		assertEquals("[529900ABCDEFGHIJKL19 2023-12-31 100.00]", rows("SELECT ENTITY, ENDDATE, VAL FROM TOTALS").toString());
	}

	@Test
	public void durationFilterAsMapperToLoaderWritesItMatchesItsFact() throws Exception {
		// the end date of the duration 2023-01-01..2023-12-31 is written as the next midnight, 2024-01-01
		LoaderEngine engine = new LoaderEngine(LoaderEngineTest.class.getResource("/loader/period.xbrle").toURI(), 0, true, null);
		File inst = new File(LoaderEngineTest.class.getResource("/loader/ok.xbrl").toURI());
		// TOTALS is cleared first, since the first test also writes a row there. The finally block
		// clears it again so the exact check of that test holds if it runs later.
		try (Statement s = keep.createStatement()) {
			s.execute("DELETE FROM TOTALS");
			engine.newLoaderContext().load(new StreamSource(inst));
			// The stored end date is still 2023-12-31.
			assertEquals("[529900ABCDEFGHIJKL19 2023-12-31 100.00]", rows("SELECT ENTITY, ENDDATE, VAL FROM TOTALS").toString());
		} finally {
			try (Statement s = keep.createStatement()) {
				s.execute("DELETE FROM TOTALS");
			}
		}
	}

	@Test
	public void contextWithoutTheSelectedSegmentLoadsAnEmptyValue() throws Exception {
		try (Statement s = keep.createStatement()) {
			// This table exists only in the shared in-memory database of this class.
			s.execute("CREATE TABLE SEGMENTS (MEMBER VARCHAR(40), VAL DECIMAL(12,2))");
		}
		LoaderEngine engine = new LoaderEngine(LoaderEngineTest.class.getResource("/loader/segment.xbrle").toURI(), 0, true, null);
		File inst = new File(LoaderEngineTest.class.getResource("/loader/ok.xbrl").toURI());
		engine.newLoaderContext().load(new StreamSource(inst));
		// MEMBER loads as an empty string rather than NULL, which the leading space shows.
		assertEquals("[ 100.00]", rows("SELECT MEMBER, VAL FROM SEGMENTS").toString());
	}

	@Test
	public void expressionOutsideQuotesLoadsItsValueAsAValue() throws Exception {
		// the concept name and the end date are written without quotes around their expressions
		try (Statement s = keep.createStatement()) {
			s.execute("CREATE TABLE ENDS (CONCEPT VARCHAR(40), ENDDATE DATE, ENTITY VARCHAR(40))");
		}
		// The first two placeholders are unquoted, so their values become SQL values. The third
		// stays inside quotes as a string literal.
		LoaderEngine engine = new LoaderEngine(loaderWithStatement("INSERT INTO ENDS (CONCEPT, ENDDATE, ENTITY) VALUES "
				+ "({XPath: string($concept/@name)}, {XPath: string($context//xbrli:endDate)}, '{XPath: string($context//xbrli:identifier)}')"), 0, true, null);
		engine.newLoaderContext().load(new StreamSource(new File(res("ok.xbrl"))));
		// The unquoted end date is stored in the DATE column as 2023-12-31.
		assertEquals("[Total 2023-12-31 529900ABCDEFGHIJKL19]", rows("SELECT CONCEPT, ENDDATE, ENTITY FROM ENDS").toString());
	}

	@Test
	public void configurationWrittenForTwoDTSsReadsBackAsTwoDTSs() throws Exception {
		// The transformer is named by an absolute URI, so the file written elsewhere still
		// resolves it.
		String dts = "<loader:dts><loader:file>" + res("t.xsd") + "</loader:file><loader:transformer configFile=\"" + res("sql-loader.xml") + "\"/></loader:dts>";
		File two = write("two.xbrle", "<loader:loader xmlns:loader=\"http://reportingstandard.com/loader-proc-2008\">" + dts + dts + "</loader:loader>");
		LoaderEngine engine = new LoaderEngine(two.toURI(), 0, false, null);
		File written = new File(tmp.getRoot(), "written.xbrle");
		// setURI comes first so that writeConfigFile writes to written.xbrle, not over two.xbrle.
		engine.setURI(written.toURI());
		// Only the first DTS is passed, yet reading the file back must give both.
		engine.writeConfigFile(engine.getDTSs().next());
		int n = 0;
		for (Iterator<DTSContainer> it = new LoaderEngine(written.toURI(), 0, false, null).getDTSs(); it.hasNext(); it.next()) {
			n++;
		}
		assertEquals(2, n);
	}

	@Test
	public void eventForAnUndefinedDriverIsRejected() throws Exception {
		try {
			// The event names driverRef warehouse, which no datatarget defines, so the constructor
			// must throw.
			new LoaderEngine(LoaderEngineTest.class.getResource("/loader/bad-driver-ref.xbrle").toURI(), 0, true, null);
			fail("an event naming an undefined driver was accepted");
		} catch (LoaderConfigurationFileException e) {
			assertEquals("driverRef=warehouse there is no such target defined", e.getMessage());
		}
	}
}
