package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * LaunchTableConformanceSuiteXHTML on the small suite in suites/table (index in no namespace, test case in the 2008
 * conformance namespace, data from the table fixture): the instance laid out by table T1 expected valid, the
 * taxonomy whose table T2 has two breakdowns of the period aspect expected to raise
 * xbrlte:aspectClashBetweenBreakdowns, the same taxonomy wrongly expected valid, and the table model of T1 expected
 * as it is and with two facts of its first row swapped.
 */
public class TableSuiteLauncherTest {

	@Test
	public void reportsTheLaidOutTableTheAspectClashAndTheUnmetExpectation() throws Exception {
		SampleRun run = new SampleRun().with("suites/table", "index.xml").copy("suites/table/0001-mini-testcase.xml",
				"table/0001-mini-testcase.xml").copy("suites/table/model.xml", "table/model.xml")
				.copy("suites/table/model-differs.xml", "table/model-differs.xml");
		for (String n : new String[] { "two-years.xbrl", "tt.xsd", "table.xml", "clash.xsd", "clash.xml" }) {
			run.copy("table/" + n, "table/" + n);
		}
		for (String n : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml" }) {
			run.copy("f0/" + n, "f0/" + n);
		}
		String out = run.run("API,XBRL21,XDT,FP,TABLE", LaunchTableConformanceSuiteXHTML.class, "-f", "index.xml", "-o",
				"report.html");
		assertEquals(out, 0, run.exit);
		String html = new String(Files.readAllBytes(run.file("report.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("Minimal table test case"));
		assertTrue(html, html.contains("<td class=\"testOK\">Test case is valid"));
		assertTrue(html, html.contains("Error code OK. Expected xbrlte:aspectClashBetweenBreakdowns - result is xbrlte:aspectClashBetweenBreakdowns"));
		assertTrue(html, html.contains("<td class=\"testFail\">Exception class: com.elbeno.xbrl.om.table.errors.XTxbrlteAspectClashBetweenBreakdowns"));
		assertTrue(html, html.contains("aspect is defined in more than one breakdown of the table T2."));
		assertTrue(html, html.matches("(?s).*\"testOK\">Table OK[^<]*</td>\\s*<td>Equal models</td>.*"));
		assertTrue(html, html.matches("(?s).*\"testFail\">Table NOT PASS[^<]*</td>\\s*<td>TableSet mistmatch Produced model doesn't have an equal table.*"));
		assertTrue(html, html.matches("(?s).*Passed:</td>\\s*<td>3</td>.*"));
	}

	/** The instance laid out by table T1 expected invalid: nothing detects an invalidity, so the variation fails. */
	@Test
	public void anUndetectedInvalidityIsNotPassed() throws Exception {
		SampleRun run = new SampleRun().with("suites/table", "index.xml");
		for (String n : new String[] { "two-years.xbrl", "tt.xsd", "table.xml" }) {
			run.copy("table/" + n, "table/" + n);
		}
		for (String n : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml" }) {
			run.copy("f0/" + n, "f0/" + n);
		}
		Files.write(run.file("table/0001-mini-testcase.xml").toPath(), ("<c:testcase xmlns:c=\"http://xbrl.org/2008/conformance\">"
				+ "<c:description>Invalid table test case</c:description><c:variation id=\"V-01\"><c:description>T1 expected invalid</c:description>"
				+ "<c:data><c:instance readMeFirst=\"true\">two-years.xbrl</c:instance></c:data><c:result expected=\"invalid\"/></c:variation>"
				+ "</c:testcase>").getBytes(StandardCharsets.UTF_8));
		String out = run.run("API,XBRL21,XDT,FP,TABLE", LaunchTableConformanceSuiteXHTML.class, "-f", "index.xml", "-o", "report.html");
		assertEquals(out, 0, run.exit);
		String html = new String(Files.readAllBytes(run.file("report.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("<td class=\"testFail\">Invalidity not detected."));
		assertTrue(html, html.matches("(?s).*Passed:</td>\\s*<td>0</td>.*"));
	}
}
