/*
 * Runs the workbook data source of the mapper end to end. Helpers build .xlsx files with Apache
 * POI in a temporary folder. A MapEngine built from a .xbrlt map reads those files, and the
 * resulting instance is flattened to strings for comparison. The variant helper copies a map
 * resource: it points its DTS files back at the resource folder and its configuration at a freshly
 * written conf.xml, then applies any extra text replacements. keysMap instead writes its own
 * schema, configuration and map. Licences are granted once before the class and revoked after it.
 */
package com.elbeno.xbrl.mapper.source;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elbeno.xbrl.mapper.MapEngine;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.rs.lic.TestLicence;

/**
 * Mapping an Excel workbook (two sheets) into an instance of the F0 taxonomy through ExcelDataSource.
 */
public class ExcelDataSourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void licence() {
		TestLicence.grant("API", "XBRL21", "MAP");
	}

	@AfterClass
	public static void revoke() {
		TestLicence.revoke();
	}

	/**
	 * The default total formula adds the two parts, so with partB at 40 the Total cell evaluates
	 * to 60 + 40 = 100.
	 */
	private File workbook(Object partB) throws Exception {
		return workbook(partB, "Parts!B2+Parts!B3");
	}

	/**
	 * Every call creates data.xlsx, so a test may call this only once: TemporaryFolder.newFile
	 * fails if the file already exists.
	 */
	private File workbook(Object partB, String total) throws Exception {
		File f = tmp.newFile("data.xlsx");
		try (Workbook wb = new XSSFWorkbook()) {
			Sheet parts = wb.createSheet("Parts");
			Row r = parts.createRow(0);
			r.createCell(0).setCellValue("Part");
			r.createCell(1).setCellValue("Amount");
			r = parts.createRow(1);
			r.createCell(0).setCellValue("A");
			r.createCell(1).setCellValue(60);
			r = parts.createRow(2);
			r.createCell(0).setCellValue("B");
			// A number is stored as a numeric cell and anything else as its toString text, which
			// lets a test put non-numeric content in Parts!B3.
			if (partB instanceof Number) {
				r.createCell(1).setCellValue(((Number) partB).doubleValue());
			} else {
				r.createCell(1).setCellValue(partB.toString());
			}
			Sheet totals = wb.createSheet("Totals");
			// Row 0 of Totals is never created, so the total formula lands in B2 (row index 1,
			// column index 1), the cell the maps read.
			r = totals.createRow(1);
			r.createCell(0).setCellValue("Total");
			r.createCell(1).setCellFormula(total);
			try (FileOutputStream o = new FileOutputStream(f)) {
				wb.write(o);
			}
		}
		return f;
	}

	/**
	 * Results are keyed by concept local name, so two facts of the same concept would overwrite
	 * each other, and the TreeMap sorts the output. Each value is the fact text, context id,
	 * unitRef attribute (null when absent) and the period's friendly name, joined by spaces. Every
	 * fact is cast to an item, so a tuple in the instance would fail the cast.
	 */
	static Map<String, String> facts(XBRLInstance inst) throws Exception {
		Map<String, String> m = new TreeMap<String, String>();
		for (Iterator<XBRLFact> it = inst.getInstanceRootNode().iterator(); it.hasNext();) {
			XBRLFactItem f = (XBRLFactItem) it.next();
			XBRLContext c = f.getContext();
			m.put(f.getNodeName().getLocalPart(), f.getStringValue() + " " + c.getId() + " "
					+ f.getAttributeValue(new javax.xml.namespace.QName("unitRef")) + " " + c.getPeriod().getFriendlyName());
		}
		return m;
	}

	/**
	 * Resolves a file under the mapper-excel test folder; variant also asks it for the folder
	 * itself, to use as a prefix.
	 */
	private static URI res(String name) throws Exception {
		return ExcelDataSourceTest.class.getResource("/mapper-excel/" + name).toURI();
	}

	@Test
	public void twoSheetWorkbookMapsIntoAnInstance() throws Exception {
		MapEngine engine = new MapEngine(res("excel.xbrlt"));
		XBRLValidationReport report = new XBRLValidationReport(null);
		// The workbook is the only source passed, wrapped in an Object array; the report collects
		// whatever the mapping reports.
		XBRLInstance inst = engine.map(new Object[] { workbook(40) }, report);
		assertEquals("{PartA=60 c2023 EUR Duration 2023-01-01 - 2023-12-31, PartB=40 c2023 EUR Duration 2023-01-01 - 2023-12-31, "
				+ "Total=100 c2023 EUR Duration 2023-01-01 - 2023-12-31}", facts(inst).toString());
		// No cell overrides the entity here, so its identifier comes from the map; compare the
		// forever test, where a cell replaces it.
		assertEquals("529900ABCDEFGHIJKL19", inst.getContextById("c2023").getEntity().getIdentifier());
	}

	/** The maps of excel-conf.xml. */
	private static final String MAPS = "<map exactValue=\"0\"><mapId>partA</mapId><cell>Parts!B2</cell></map>"
			+ "<map exactValue=\"0\"><mapId>partB</mapId><cell>Parts!B3</cell></map>"
			+ "<map exactValue=\"0\"><mapId>total</mapId><cell>Totals!B2</cell></map>";

	/** The map name.xbrlt with its configuration replaced by conf, and each odd text of fromTo by the text after it. */
	private URI variant(String name, String conf, String... fromTo) throws Exception {
		// Prefixing every map:file with the resource folder URI keeps relative DTS files
		// resolvable after the map is written to the temporary folder. Renaming the configuration
		// reference points the copy at the conf.xml written below.
		String map = new String(Files.readAllBytes(Paths.get(res(name + ".xbrlt"))), StandardCharsets.UTF_8)
				.replace("<map:file>", "<map:file>" + res("")).replace(name + "-conf.xml", "conf.xml");
		// fromTo must come in pairs; an odd last element throws ArrayIndexOutOfBoundsException.
		// Each pair replaces all occurrences, working on the result of the pairs before it.
		for (int i = 0; i < fromTo.length; i += 2) {
			map = map.replace(fromTo[i], fromTo[i + 1]);
		}
		// Both files get fixed names and Files.write overwrites them, so only the last variant
		// built in a test survives on disk.
		write("conf.xml", "<XBRLDataSourceExcelMap>" + conf + "</XBRLDataSourceExcelMap>");
		return write("map.xbrlt", map).toURI();
	}

	@Test
	public void foreverContextWhoseEntityIsMappedStaysForever() throws Exception {
		// The entityConv ties the source entity to cell Parts!A2, which holds A, and the explicit
		// start and end dates are swapped for map:forever.
		URI map = variant("excel", "<entityConv><sourceEntity>529900ABCDEFGHIJKL19</sourceEntity><cell>Parts!A2</cell></entityConv>" + MAPS,
				"<map:startDate>2023-01-01</map:startDate><map:endDate>2023-12-31</map:endDate>", "<map:forever/>");
		XBRLInstance inst = new MapEngine(map).map(new Object[] { workbook(40) }, new XBRLValidationReport(null));
		// Only the period changes: value, context id and unit stay as in the default mapping.
		assertEquals("60 c2023 EUR Forever ", facts(inst).get("PartA"));
		// The entity identifier now comes from the cell, not from the company given in the map.
		assertEquals("A", inst.getContextById("c2023").getEntity().getIdentifier());
	}

	@Test
	public void sectionWhoseRuleHasNoCellLeavesItsFactsOut() throws Exception {
		// the rule "bad" names a sheet the workbook lacks, the rule "unknown" is not configured
		URI map = variant("excel", "<rule><ruleId>bad</ruleId><cell>NoSheet!A1</cell></rule>" + MAPS,
				"<map:contexts>", "<map:section id=\"s1\" ruleIdentifier=\"bad\"/><map:section id=\"s2\" ruleIdentifier=\"unknown\"/><map:contexts>",
				"\"partA\"", "\"partA\" sectionRef=\"s1\"", "\"partB\"", "\"partB\" sectionRef=\"s2\"");
		// Two sections are added before the contexts, and the partA and partB facts are tied to
		// them. Neither section yields a cell, so Total, which has no section, is the only fact
		// left.
		XBRLInstance inst = new MapEngine(map).map(new Object[] { workbook(40) }, new XBRLValidationReport(null));
		assertEquals("[Total]", facts(inst).keySet().toString());
	}

	@Test
	public void readFileKeepsTheLinesOfTheFile() throws Exception {
		// The note file sits beside the workbook, whose single cell names it by relative file
		// name.
		write("note.txt", "First line\nsecond line\n");
		File f = tmp.newFile("note.xlsx");
		try (Workbook wb = new XSSFWorkbook()) {
			wb.createSheet("Notes").createRow(0).createCell(0).setCellValue("note.txt");
			try (FileOutputStream o = new FileOutputStream(f)) {
				wb.write(o);
			}
		}
		// The dates map is reused with its Hour concept renamed to Note. Its configuration holds
		// just one map, which reads the file named in Notes!A1.
		URI map = variant("dates", "<map method=\"readFile\"><mapId>hour</mapId><cell>Notes!A1</cell></map>", "d:Hour", "d:Note");
		XBRLInstance inst = new MapEngine(map).map(new Object[] { f }, new XBRLValidationReport(null));
		// amounts lists fact values in document order; the file's line breaks, including the final
		// one, must come through unchanged.
		assertEquals("[First line\nsecond line\n]", amounts(inst).toString());
	}

	@Test
	public void zeroTotalOfNonzeroPartsIsKeptWhenTheFormulaAlsoNamesAnEmptyRow() throws Exception {
		// B9 of the Totals sheet lies in a row that does not exist; the parts are 60 and -60
		MapEngine engine = new MapEngine(res("excel.xbrlt"));
		// The formula gives 0 + 60 + (-60) = 0, and the Total fact must still appear with value 0
		// rather than be dropped.
		XBRLInstance inst = engine.map(new Object[] { workbook(-60, "B9+Parts!B2+Parts!B3") }, new XBRLValidationReport(null));
		assertEquals("0 c2023 EUR Duration 2023-01-01 - 2023-12-31", facts(inst).get("Total"));
	}

	@Test
	public void dateFromAFormulaAndTimeOfDayFromACell() throws Exception {
		File f = tmp.newFile("dates.xlsx");
		try (Workbook wb = new XSSFWorkbook()) {
			Sheet dates = wb.createSheet("Dates");
			// evaluateAll below computes this formula before saving, so the file holds a cached
			// result along with the formula.
			dates.createRow(0).createCell(1).setCellFormula("DATE(2023,12,31)");
			Cell time = dates.createRow(1).createCell(1);
			// 12.5/24 of a day is 12:30, and the hh:mm style marks the number as a time, which the
			// mapping turns into 12:30:00.
			time.setCellValue(12.5 / 24);
			CellStyle hhmm = wb.createCellStyle();
			hhmm.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("hh:mm"));
			time.setCellStyle(hhmm);
			wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
			try (FileOutputStream o = new FileOutputStream(f)) {
				wb.write(o);
			}
		}
		MapEngine engine = new MapEngine(res("dates.xbrlt"));
		XBRLInstance inst = engine.map(new Object[] { f }, new XBRLValidationReport(null));
		// These facts carry no unit, so unitRef prints as null.
		assertEquals("{Day=2023-12-31 c2023 null Duration 2023-01-01 - 2023-12-31, Hour=12:30:00 c2023 null Duration 2023-01-01 - 2023-12-31}",
				facts(inst).toString());
	}

	/**
	 * Unlike tmp.newFile, this overwrites any existing file of that name; the file is returned so
	 * callers can take its URI.
	 */
	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** A workbook whose sheet Rows lists one region per row under the heading Region, with its amount beside it. */
	private File regions(String name, Object... regionAmount) throws Exception {
		File f = tmp.newFile(name);
		try (Workbook wb = new XSSFWorkbook()) {
			Sheet rows = wb.createSheet("Rows");
			rows.createRow(0).createCell(0).setCellValue("Region");
			for (int i = 0; i < regionAmount.length; i += 2) {
				// Arguments come as region, amount pairs; pair k goes to row k+1, just below the
				// heading. For example, North,10,South,20 fills rows 1 and 2.
				Row r = rows.createRow(i / 2 + 1);
				r.createCell(0).setCellValue((String) regionAmount[i]);
				r.createCell(1).setCellValue(((Number) regionAmount[i + 1]).doubleValue());
			}
			try (FileOutputStream o = new FileOutputStream(f)) {
				wb.write(o);
			}
		}
		return f;
	}

	private static List<String> amounts(XBRLInstance inst) throws Exception {
		List<String> l = new ArrayList<String>();
		for (Iterator<XBRLFact> it = inst.getInstanceRootNode().iterator(); it.hasNext();) {
			l.add(it.next().getStringValue());
		}
		return l;
	}

	/** The map keys.xbrlt: one amount per region row, its region a typed member from the key region of keys-conf.xml. */
	private File keysMap() throws Exception {
		// The schema declares a monetary Amount item and a typed dimension RegionDim, whose domain
		// is the plain string element Region.
		write("r.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xbrli=\"http://www.xbrl.org/2003/instance\""
				+ " xmlns:xbrldt=\"http://xbrl.org/2005/xbrldt\" xmlns:r=\"http://example.com/r\" targetNamespace=\"http://example.com/r\" elementFormDefault=\"qualified\">"
				+ "<xs:import namespace=\"http://www.xbrl.org/2003/instance\" schemaLocation=\"http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd\"/>"
				+ "<xs:import namespace=\"http://xbrl.org/2005/xbrldt\" schemaLocation=\"http://www.xbrl.org/2005/xbrldt-2005.xsd\"/>"
				+ "<xs:element id=\"r_Amount\" name=\"Amount\" type=\"xbrli:monetaryItemType\" substitutionGroup=\"xbrli:item\" xbrli:periodType=\"duration\"/>"
				+ "<xs:element id=\"r_RegionDim\" name=\"RegionDim\" type=\"xbrli:stringItemType\" substitutionGroup=\"xbrldt:dimensionItem\" abstract=\"true\""
				+ " xbrli:periodType=\"duration\" xbrldt:typedDomainRef=\"#r_Region\"/>"
				+ "<xs:element id=\"r_Region\" name=\"Region\" type=\"xs:string\"/></xs:schema>");
		// The key region is configured to run down from Rows!A1, starting at the Region heading,
		// and its part is called name. The amount map is anchored at Rows!B2.
		write("keys-conf.xml", "<XBRLDataSourceExcelMap><key name=\"region\"><dim partRef=\"name\" dir=\"down\" start=\"Region\" cell=\"Rows!A1\"/></key>"
				+ "<map exactValue=\"0\"><mapId>amount</mapId><cell>Rows!B2</cell></map></XBRLDataSourceExcelMap>");
		// Each context carries the region key in its scenario as a typed member of RegionDim built
		// from part name. Each region row is expected to yield its own amount fact, three for
		// three rows.
		return write("keys.xbrlt", "<map:xbrlMap xmlns:map=\"http://www.reportingstandard.com/map/4\" xmlns:xbrli=\"http://www.xbrl.org/2003/instance\""
				+ " xmlns:iso4217=\"http://www.xbrl.org/2003/iso4217\" xmlns:r=\"http://example.com/r\">"
				+ "<map:datasources><map:source id=\"xls\" class=\"com.elbeno.xbrl.mapper.source.ExcelDataSource\" config=\"keys-conf.xml\"/></map:datasources>"
				+ "<map:keys><map:key id=\"region\"><map:typedMember dimension=\"r:RegionDim\" partId=\"name\"/></map:key></map:keys>"
				+ "<map:instance><map:dts><map:file>r.xsd</map:file></map:dts><map:contexts>"
				+ "<map:scheme>http://standards.iso.org/iso/17442</map:scheme><map:company>529900ABCDEFGHIJKL19</map:company>"
				+ "<map:context id=\"c2023\"><map:entity><xbrli:identifier scheme=\"_\">_</xbrli:identifier></map:entity>"
				+ "<map:period><map:startDate>2023-01-01</map:startDate><map:endDate>2023-12-31</map:endDate></map:period>"
				+ "<map:scenario><map:keyref ref=\"region\"/></map:scenario></map:context></map:contexts>"
				+ "<map:units><xbrli:unit id=\"EUR\"><xbrli:measure>iso4217:EUR</xbrli:measure></xbrli:unit></map:units>"
				+ "<map:facts><map:item concept=\"r:Amount\" mapIdentifier=\"amount\" contextRef=\"c2023\" unitRef=\"EUR\" sourceRef=\"xls\"/></map:facts>"
				+ "</map:instance></map:xbrlMap>");
	}

	@Test
	public void keyRowsOfOneWorkbookLeaveTheConfiguredCellForTheNext() throws Exception {
		MapEngine engine = new MapEngine(keysMap().toURI());
		XBRLInstance first = engine.map(new Object[] { regions("three.xlsx", "North", 10, "South", 20, "East", 30) }, new XBRLValidationReport(null));
		// Compared as a set, so the order of the facts is not part of the check.
		assertEquals("[10, 20, 30]", new TreeSet<String>(amounts(first)).toString());
		// the second workbook has a single region row
		XBRLInstance second = engine.map(new Object[] { regions("one.xlsx", "West", 5) }, new XBRLValidationReport(null));
		// Exactly one amount: even though the same engine is reused, nothing from the first,
		// three-row workbook carries over.
		assertEquals("[5]", amounts(second).toString());
	}

	@Test
	public void savedConfigurationKeepsItsKeys() throws Exception {
		File map = keysMap();
		ExcelDataSource source = new ExcelDataSource();
		source.setConfigFile(new File(tmp.getRoot(), "keys-conf.xml").toURI());
		// After init reads the configuration, it is saved with a null argument. The map is then
		// run against keys-conf.xml, and the three amounts show that the key region still works.
		source.init();
		source.save(null);
		XBRLInstance inst = new MapEngine(map.toURI()).map(new Object[] { regions("three.xlsx", "North", 10, "South", 20, "East", 30) },
				new XBRLValidationReport(null));
		assertEquals("[10, 20, 30]", new TreeSet<String>(amounts(inst)).toString());
	}

	@Test
	public void commentsAttributeTurnsCellCommentsOffOnlyWhenFalseAndKeepsThatThroughASave() throws Exception {
		File conf = write("comments-conf.xml", "<XBRLDataSourceExcelMap><map comments=\"false\"><mapId>a</mapId><cell>S!A1</cell></map>"
				+ "<map><mapId>b</mapId><cell>S!A2</cell></map></XBRLDataSourceExcelMap>");
		for (int pass = 0; pass < 2; pass++) {
			// the second pass reads what the first one saved
			ExcelDataSource source = new ExcelDataSource();
			source.setConfigFile(conf.toURI());
			source.init();
			// Only the explicit comments="false" turns comments off. Map b, which has no
			// attribute, reports true on both passes.
			assertEquals("false true", source.getComments("a", "S!A1") + " " + source.getComments("b", "S!A2"));
			source.save(null);
		}
	}
}
