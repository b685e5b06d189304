package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * LaunchESEFConformanceSuiteXHTML on the small suite in suites/esef (index rooted in documentation, test case in the
 * 2008 conformance namespace) with the ESEF rules in the processors sequence given by -p: report packages built from
 * the esef fixture, entered at rp/reports/report.xhtml. The package whose LEI has a valid checksum is expected valid
 * (the rules the fixture's extension breaks are ignored), the one with a wrong check digit expected to raise
 * invalidIdentifierFormat, and the same package wrongly expected valid.
 */
public class ESEFSuiteLauncherTest {

	static byte[] resource(String path) throws Exception {
		try (InputStream in = ESEFSuiteLauncherTest.class.getResourceAsStream(path)) {
			return in.readAllBytes();
		}
	}

	/** Writes the report package tests/name.zip of the fixture's report with the given LEI. */
	static void reportPackage(SampleRun run, String name, String lei) throws Exception {
		File zip = run.file("tests/" + name + ".zip");
		zip.getParentFile().mkdirs();
		String report = new String(resource("/esef/report.xhtml"), StandardCharsets.UTF_8).replace("../f0/t.xsd", "t.xsd")
				.replace("529900ABCDEFGHIJKL19", lei);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			put(out, "rp/reports/report.xhtml", report.getBytes(StandardCharsets.UTF_8));
			put(out, "rp/reports/esef_cor.xsd", resource("/esef/esef_cor.xsd"));
			for (String f : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml" }) {
				put(out, "rp/reports/" + f, resource("/f0/" + f));
			}
		}
	}

	static void put(ZipOutputStream out, String name, byte[] content) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(content);
		out.closeEntry();
	}

	/**
	 * Runs the suite on the good and bad packages with the processors sequence, the esef-version and the given property;
	 * returns the report it writes.
	 */
	static String runSuite(String property) throws Exception {
		SampleRun run = new SampleRun().with("suites/esef", "index.xml");
		reportPackage(run, "good", "529900ABCDEFGHIJKL19");
		reportPackage(run, "bad", "529900ABCDEFGHIJKL18");
		// the entry points are jar: URIs of the packages in the working folder
		String testCase = new String(resource("/suites/esef/G2-1-1.xml"), StandardCharsets.UTF_8).replace("@DIR@",
				run.dir.getAbsolutePath());
		Files.write(run.file("tests/G2-1-1.xml").toPath(), testCase.getBytes(StandardCharsets.UTF_8));
		String out = run.run("API,XBRL21,IXBRL,XDT,ESEF", LaunchESEFConformanceSuiteXHTML.class, "-f", "index.xml", "-o", "report.html", "-p",
				"http://www.reportingstandard.com/properties/processors-sequence=XBRL21Core XBRLDimensions UTR ESEF,",
				"http://www.reportingstandard.com/properties/esef-version=30 November 2021 | ESMA32-60-796,", property);
		assertEquals(out, 0, run.exit);
		return new String(Files.readAllBytes(run.file("report.html").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void reportsTheValidAndTheWrongLeiAndTheUnmetExpectation() throws Exception {
		String html = runSuite("http://www.reportingstandard.com/IXBRLProcessor/DoctypeValidation=ignore");
		assertTrue(html, html.contains("G2-1-1 - Minimal ESEF test case"));
		assertTrue(html, html.contains("<td class=\"testOK\">OK. Expected valid - result is valid</td>"));
		assertTrue(html, html.contains("<td class=\"testOK\">OK. Expected invalid - result is invalid</td>"));
		assertTrue(html, html.contains("<td class=\"testFail\">NOT PASS. Expected valid - result is invalid</td>"));
		assertTrue(html, html.contains("ESEF : invalidIdentifierFormat - rule RTS Annex IV Par 2; G2.1.1 - In context 'c1' the identifier value is "
				+ "'529900ABCDEFGHIJKL18'. LEI value 529900ABCDEFGHIJKL18 Invalid checksum."));
		assertTrue(html, html.matches("(?s).*Passed:</td>\\s*<td>2</td>.*"));
	}

	/** The DOCTYPE warning has no code: an expected-valid variation that ignores codes gets its verdict, the report is written. */
	@Test
	public void aFindingWithoutACodeIsNotIgnored() throws Exception {
		String html = runSuite("http://www.reportingstandard.com/IXBRLProcessor/DoctypeValidation=warning");
		assertTrue(html, html.matches("(?s).*V-1 .*NOT PASS. Expected valid - result is invalid.*V-2 .*"));
		assertTrue(html, html.matches("(?s).*Passed:</td>\\s*<td>1</td>.*"));
	}
}
