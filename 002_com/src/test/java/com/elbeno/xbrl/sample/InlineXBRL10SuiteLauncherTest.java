package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * LaunchIXBRLv10ConformanceSuiteXHTML on the small suite in suites/ixbrl10, copied to the fixed folder
 * ./inline-1.0-conformance (inline XBRL 1.0 documents on the F0 taxonomy): the valid document expected to pass, the
 * one whose amount the ixt:numcommadot format cannot read expected to fail, and the same document wrongly expected to
 * pass.
 */
public class InlineXBRL10SuiteLauncherTest {

	/** The report row of one file: from its name to the next file's name */
	static String row(String html, String file) {
		int start = html.indexOf("<a>" + file + "</a>");
		assertTrue(html, start >= 0);
		int end = html.indexOf("background: orange", start);
		return html.substring(start, end < 0 ? html.length() : end);
	}

	@Test
	public void reportsTheValidAndTheUnreadableDocumentAndTheUnmetExpectation() throws Exception {
		SampleRun run = new SampleRun();
		for (String n : new String[] { "PASS-ok.html", "FAIL-badformat.html", "PASS-badformat.html" }) {
			run.copy("suites/ixbrl10/" + n, "inline-1.0-conformance/" + n);
		}
		for (String n : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml" }) {
			run.copy("f0/" + n, "f0/" + n);
		}
		String out = run.run("API,XBRL21,IXBRL", LaunchIXBRLv10ConformanceSuiteXHTML.class, "-o", "report.html");
		assertEquals(out, 0, run.exit);
		String html = new String(Files.readAllBytes(run.file("report.html").toPath()), StandardCharsets.UTF_8);
		String ok = row(html, "PASS-ok.html");
		assertTrue(ok, ok.contains("<td class=\"testOK\">OK.</td>"));
		assertTrue(ok, ok.contains("OK - Check output file!"));
		String fail = row(html, "FAIL-badformat.html");
		assertTrue(fail, fail.contains("<td class=\"testOK\">OK.</td>"));
		assertTrue(fail, fail.contains("Invalid input value '1,23x.56' for transformation funcion ixt:numcommadot"));
		String unmet = row(html, "PASS-badformat.html");
		assertTrue(unmet, unmet.contains("<td class=\"testFail\">NOT PASS.</td>"));
		assertTrue(html, html.matches("(?s).*Passed:</td>\\s*<td>2</td>.*"));
		// the output of the valid document, in the mirrored folder
		String xbrl = new String(Files.readAllBytes(run.file("xbrl-temp-xslt-1.0/PASS-ok.xbrl").toPath()), StandardCharsets.UTF_8);
		assertTrue(xbrl, xbrl.contains("<t:PartA contextRef=\"c1\" unitRef=\"u1\" decimals=\"2\">1234.56</t:PartA>"));
		assertTrue(xbrl, xbrl.contains("<t:PartB contextRef=\"c1\" unitRef=\"u1\" decimals=\"-3\">40000</t:PartB>"));
	}
}
