/*
 * Checks that MapEngine builds XBRL instances from the /mapper mapping files. One kind of source
 * is CSV rows read by LabeledCSVParser; the other is SQL rows from an in-memory HSQLDB database,
 * read through SQLDataSource. facts() flattens each instance into a sorted map of strings, so each
 * test compares text instead of walking the object model. companyParts() recreates the tables, and
 * the SQL tests hold its connection open while they map. With a validation report, bad data
 * becomes an inconsistency; without one, it throws MapException. Saving the mapping must produce
 * files that read back the same.
 */
package com.elbeno.xbrl.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.Ostermiller.util.CSVParser;
import com.Ostermiller.util.LabeledCSVParser;
import com.elbeno.xbrl.mapper.instance.MapperFact;
import com.elbeno.xbrl.mapper.source.SQLDataSource;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.rs.lic.TestLicence;

/**
 * Mapping (MapEngine over a mapping file of the F0 taxonomy) from a CSV and an SQL source.
 */
public class MapEngineTest {

	/**
	 * Gives each test a new folder that is deleted afterwards; only
	 * savedSqlConfigurationReadsBackAsLoaded writes into it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void licence() {
		// Grants the API, XBRL21 and MAP features once for the whole class; revoke() below undoes
		// it after the last test.
		TestLicence.grant("API", "XBRL21", "MAP");
	}

	@AfterClass
	public static void revoke() {
		TestLicence.revoke();
	}

	static URI res(String name) throws Exception {
		// A missing resource makes getResource return null, so toURI throws NullPointerException.
		// res("") gives the folder itself, which the save test lists.
		return MapEngineTest.class.getResource("/mapper/" + name).toURI();
	}

	/** concept local name -&gt; "value context unit period" of every item of the instance */
	static Map<String, String> facts(XBRLInstance inst) throws Exception {
		// The TreeMap keeps keys alphabetical (PartA, PartB, Total), which the whole-map string
		// comparisons depend on. A second fact with the same local name replaces the first.
		Map<String, String> m = new TreeMap<String, String>();
		for (Iterator<XBRLFact> it = inst.getInstanceRootNode().iterator(); it.hasNext();) {
			// The cast assumes every child of the root is an item; any other fact type throws
			// ClassCastException.
			XBRLFactItem f = (XBRLFactItem) it.next();
			XBRLContext c = f.getContext();
			String unitRef = f.getAttributeValue(new javax.xml.namespace.QName("unitRef"));
			// For example "60 c2023 EUR Duration 2023-01-01 - 2023-12-31": value, context id,
			// unitRef and the period's friendly name, joined by single spaces.
			m.put(f.getNodeName().getLocalPart(), f.getStringValue() + " " + c.getId() + " " + unitRef + " "
					+ c.getPeriod().getFriendlyName());
		}
		return m;
	}

	private static LabeledCSVParser csv(String name) throws Exception {
		// LabeledCSVParser takes the first CSV line as the column labels, so the data starts on
		// the second line.
		return new LabeledCSVParser(new CSVParser(new FileInputStream(new File(res(name)))));
	}

	@Test
	public void threeCsvRowsMapIntoAnInstance() throws Exception {
		MapEngine engine = new MapEngine(res("csv.xbrlt"));
		XBRLValidationReport report = new XBRLValidationReport(null);
		// There is one entry in the source array per data source of the mapping; here it is a
		// single CSV parser.
		XBRLInstance inst = engine.map(new Object[] { csv("three-rows.csv") }, report);
		Map<String, String> f = facts(inst);
		assertEquals(f.toString(), 3, f.size());
		// startsWith leaves the period text unchecked. Total's 100 equals PartA's 60 plus PartB's
		// 40.
		assertTrue(f.toString(), f.get("PartA").startsWith("60 c2023 EUR "));
		assertTrue(f.toString(), f.get("PartB").startsWith("40 c2023 EUR "));
		assertTrue(f.toString(), f.get("Total").startsWith("100 c2023 EUR "));
		XBRLContext c = inst.getContextById("c2023");
		assertEquals("529900ABCDEFGHIJKL19", c.getEntity().getIdentifier());
		assertEquals("http://standards.iso.org/iso/17442", c.getEntity().getScheme());
		// The numerator prints as a list of QNames in {namespace}local form.
		assertEquals("[{http://www.xbrl.org/2003/iso4217}EUR]", inst.getUnitById("EUR").getNumerator().toString());
	}

	@Test
	public void mappingFactsGoIntoAnArraySmallerThanThem() throws Exception {
		List<MapperFact> l = new MapEngine(res("csv.xbrlt")).getMasterMapper().getMapperDoc().getFacts().getFactsList();
		// The zero-length array is too small, so toArray allocates one of the list's size. The
		// test checks that size is 3 and that element order is kept.
		MapperFact[] a = l.toArray(new MapperFact[0]);
		assertEquals(3, a.length);
		assertEquals(l.get(2), a[2]);
	}

	@Test
	public void contextsWithPolicyStartOrNoEndDateDoNotStopTheMapping() throws Exception {
		// besides c2023 the file holds a context from "boy" to a date and one with a start date only
		MapEngine engine = new MapEngine(res("open-periods.xbrlt"));
		XBRLValidationReport report = new XBRLValidationReport(null);
		XBRLInstance inst = engine.map(new Object[] { csv("three-rows.csv") }, report);
		Map<String, String> f = facts(inst);
		// The two extra contexts neither add nor remove facts: there are still the same three, all
		// in c2023.
		assertEquals(f.toString(), 3, f.size());
		assertTrue(f.toString(), f.get("Total").startsWith("100 c2023 EUR "));
	}

	@Test
	public void nonNumericAmountIsReportedAndSkipped() throws Exception {
		MapEngine engine = new MapEngine(res("csv.xbrlt"));
		XBRLValidationReport report = new XBRLValidationReport(null);
		XBRLInstance inst = engine.map(new Object[] { csv("non-numeric.csv") }, report);
		Map<String, String> f = facts(inst);
		// The row with 'forty' is dropped, so PartB is missing, while PartA and Total are still
		// mapped.
		assertEquals(f.toString(), "[PartA, Total]", f.keySet().toString());
		Iterator<XBRLInconsistency> it = report.getInconsistencies();
		assertTrue(it.hasNext());
		String msg = it.next().getLocalizedMessage();
		assertEquals("cvc-datatype-valid.1.2.1: 'forty' is not a valid value for 'decimal'.", msg);
		// Exactly one inconsistency is reported, the decimal datatype error.
		assertTrue(!it.hasNext());
		// without a report the same row stops the mapping
		try {
			// The overload without a report throws MapException on the first invalid value instead
			// of collecting it.
			engine.map(new Object[] { csv("non-numeric.csv") });
			fail("a non-numeric amount was mapped");
		} catch (MapException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid data for concept: ") && e.getMessage().contains("forty"));
		}
	}

	/** the tables of sql-conf.xml, made anew; the returned connection keeps the in-memory database open */
	private static Connection companyParts() throws Exception {
		Connection keep = DriverManager.getConnection("jdbc:hsqldb:mem:maptest", "SA", "");
		try (Statement s = keep.createStatement()) {
			// Dropping the schema first means every call starts from the same rows, whatever an
			// earlier test in the same JVM left behind.
			s.execute("DROP SCHEMA PUBLIC CASCADE");
			s.execute("CREATE TABLE COMPANY (ID INT, NAME VARCHAR(10))");
			s.execute("CREATE TABLE PARTS (ID INT, COMPANY_ID INT, AMOUNT DECIMAL(12,0))");
			// Company C gets no PARTS rows; the counting test relies on that.
			s.execute("INSERT INTO COMPANY VALUES (1, 'A'), (2, 'B'), (3, 'C')");
			// Company A's parts are 60 and 40, and company B's are 70 and 30; these are the PartA
			// and PartB values expected below.
			s.execute("INSERT INTO PARTS VALUES (11, 1, 60), (12, 1, 40), (21, 2, 70), (22, 2, 30)");
		}
		return keep;
	}

	@Test
	public void keyedSqlValuesFollowTheParentRowOfEachDocument() throws Exception {
		try (Connection keep = companyParts()) {
			MapEngine engine = new MapEngine(res("sql.xbrlt"));
			Properties p = new Properties();
			p.setProperty("company", "A");
			assertEquals("{PartA=60 c2023 EUR Duration 2023-01-01 - 2023-12-31, PartB=40 c2023 EUR Duration 2023-01-01 - 2023-12-31}",
					facts(engine.map(new Object[] { p }, new XBRLValidationReport(null))).toString());
			// The same engine is reused with only the property changed, and the facts must follow
			// B's row, not A's.
			p.setProperty("company", "B");
			assertEquals("{PartA=70 c2023 EUR Duration 2023-01-01 - 2023-12-31, PartB=30 c2023 EUR Duration 2023-01-01 - 2023-12-31}",
					facts(engine.map(new Object[] { p }, new XBRLValidationReport(null))).toString());
		}
	}

	@Test
	public void sqlErrorWhileCountingIsNotTakenForNoValues() throws Exception {
		SQLDataSource ds = new SQLDataSource();
		ds.setConfigFile(res("sql-conf.xml"));
		// setConfigFile must come before init(). Then each startOfDocument is paired with
		// endOfDocument before the next one starts.
		ds.init();
		try (Connection keep = companyParts(); Statement s = keep.createStatement()) {
			Properties p = new Properties();
			p.setProperty("company", "C");
			ds.startOfDocument(null, new Object[] { p }, null);
			// C has no parts, and Z is no company: no row is no value
			assertEquals(0, ds.getNumberOfValues("amount", null));
			ds.endOfDocument(null);
			p.setProperty("company", "Z");
			ds.startOfDocument(null, new Object[] { p }, null);
			assertEquals(0, ds.getNumberOfValues("amount", null));
			ds.endOfDocument(null);
			p.setProperty("company", "A");
			ds.startOfDocument(null, new Object[] { p }, null);
			// The count is 1 for A, although A has two PARTS rows.
			assertEquals(1, ds.getNumberOfValues("amount", null));
			s.execute("DROP TABLE PARTS");
			// With PARTS dropped, this query fails inside an open document. The SQLException must
			// come out wrapped in MapRuntimeException, not as a count of 0.
			ds.getNumberOfValues("amount", null);
			fail("no values were counted without the PARTS table");
		} catch (MapRuntimeException e) {
			assertTrue(e.getCause() instanceof SQLException);
		} finally {
			// try-with-resources closes the connection before this finally runs, so the last
			// document ends after the connection is gone.
			ds.endOfDocument(null);
		}
	}

	@Test
	public void savedSqlConfigurationReadsBackAsLoaded() throws Exception {
		// Copies every file of the resource folder (not recursively) into tmp, so save()
		// overwrites copies and not the test resources.
		for (File f : new File(res("")).listFiles()) {
			Files.copy(f.toPath(), new File(tmp.getRoot(), f.getName()).toPath());
		}
		URI xbrlt = new File(tmp.getRoot(), "sql.xbrlt").toURI();
		// save() writes the loaded mapping back out; the data source below then reads the saved
		// sql-conf.xml.
		new MapEngine(xbrlt).getMasterMapper().save();
		SQLDataSource ds = new SQLDataSource();
		ds.setConfigFile(new File(tmp.getRoot(), "sql-conf.xml").toURI());
		ds.init();
		try (Connection keep = companyParts()) {
			Properties p = new Properties();
			p.setProperty("company", "A");
			ds.startOfDocument(null, new Object[] { p }, null);
			// statement, keyRef and keys of the saved file
			assertEquals("{PartA=60 c2023 EUR Duration 2023-01-01 - 2023-12-31, PartB=40 c2023 EUR Duration 2023-01-01 - 2023-12-31}",
					facts(new MapEngine(xbrlt).map(new Object[] { p }, new XBRLValidationReport(null))).toString());
			// the second data element on PARTS, its where and its count
			assertEquals(2, ds.getNumberOfValues("firstPart", null));
		} finally {
			ds.endOfDocument(null);
		}
	}
}
