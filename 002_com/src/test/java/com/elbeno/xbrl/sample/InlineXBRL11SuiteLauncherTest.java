package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * LaunchIXBRLv11ConformanceSuiteXHTML on the small suite in suites/ixbrl11, copied to the default folder
 * ./inline-1.1-conformance (inline XBRL 1.1 documents on the F0 taxonomy): the valid document whose output matches its
 * predicted output (1234.560 against 1234.56), the one whose amount the ixt:num-dot-decimal format cannot read
 * expected to fail, and the valid document with a predicted output that gives another amount for t:PartB, after the
 * amount of t:PartA that differs only in its form.
 */
public class InlineXBRL11SuiteLauncherTest {

	@Test
	public void reportsTheMatchingAndTheUnreadableDocumentAndTheMismatch() throws Exception {
		SampleRun run = new SampleRun();
		for (String n : new String[] { "PASS-ok.html", "PASS-ok.predictedOutput", "FAIL-badformat.html", "PASS-wrong.html",
				"PASS-wrong.predictedOutput" }) {
			run.copy("suites/ixbrl11/" + n, "inline-1.1-conformance/" + n);
		}
		for (String n : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml" }) {
			run.copy("f0/" + n, "f0/" + n);
		}
		String out = run.run("API,XBRL21,IXBRL", LaunchIXBRLv11ConformanceSuiteXHTML.class, "-o", "report.html");
		assertEquals(out, 0, run.exit);
		String html = new String(Files.readAllBytes(run.file("report.html").toPath()), StandardCharsets.UTF_8);
		String ok = InlineXBRL10SuiteLauncherTest.row(html, "PASS-ok.html");
		assertTrue(ok, ok.contains("<td class=\"testOK\">OK.</td>"));
		assertTrue(ok, ok.contains("OK - Comparison OK"));
		String fail = InlineXBRL10SuiteLauncherTest.row(html, "FAIL-badformat.html");
		assertTrue(fail, fail.contains("<td class=\"testOK\">OK.</td>"));
		assertTrue(fail, fail.contains("Invalid input value '1,23x.56' for transformation funcion ixt:num-dot-decimal"));
		String wrong = InlineXBRL10SuiteLauncherTest.row(html, "PASS-wrong.html");
		assertTrue(wrong, wrong.contains("<td class=\"testFail\">NOT PASS.</td>"));
		assertTrue(wrong, wrong.contains("ERROR - Not equals to predicted output: Expected child '{http://example.com/t}PartB' but was 'null'"));
		assertTrue(html, html.matches("(?s).*Passed:</td>\\s*<td>2</td>.*"));
	}
}
