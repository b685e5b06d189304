package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * LaunchEFMConformanceSuiteXHTML on the small suite in suites/efm (test case in the EDGAR conformance namespace,
 * parameters submissionType, cikList and cikNameList): two 8-K filings on the efm fixture's dei stand-in, the SEC
 * list of taxonomies found through the user catalog. The filing without registrant name has the expected error
 * 60521; the other one is expected valid, which a hand-made DTS without labels and presentation does not meet.
 */
public class EFMSuiteLauncherTest {

	private static String resource(String name) throws Exception {
		try (InputStream in = EFMSuiteLauncherTest.class.getResourceAsStream("/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void reportsTheExpectedErrorAndTheUnmetValidExpectation() throws Exception {
		SampleRun run = new SampleRun().with("suites/efm", "index.xml", "6001/6001-testcase.xml", "6001/gd/abc-20231231.xml",
				"6001/ng/abc-20231231.xml");
		run.copy("efm/dei-2012-01-31.xsd", "6001/dei-2012-01-31.xsd").copy("efm/edgartaxonomies.xsd", "sec/edgartaxonomies.xsd");
		String xsd = resource("efm/abc-20231231.xsd").replace("\"dei-2012-01-31.xsd\"", "\"../dei-2012-01-31.xsd\"");
		for (String f : new String[] { "gd", "ng" }) {
			Files.write(run.file("6001/" + f + "/abc-20231231.xsd").toPath(), xsd.getBytes(StandardCharsets.UTF_8));
		}
		String list = resource("efm/edgartaxonomies.xml").replace("DEI_HREF", run.file("6001/dei-2012-01-31.xsd").toURI().toString());
		Files.write(run.file("sec/edgartaxonomies.xml").toPath(), list.getBytes(StandardCharsets.UTF_8));
		run.catalog("https://www.sec.gov/info/edgar/", run.file("sec"));
		String out = run.run("API,XBRL21,XDT,EFM", LaunchEFMConformanceSuiteXHTML.class, "-f", "index.xml", "-o", "report.html");
		assertEquals(out, 0, run.exit);
		String html = new String(Files.readAllBytes(run.file("report.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("Name: Good 8-K"));
		assertTrue(html, html.contains("NOT PASS. Expected valid - result is invalid"));
		assertTrue(html, html.contains("EFM rule 6.10.1 states that an element used in a fact"));
		assertTrue(html, html.contains("OK. Expected invalid - result is invalid"));
		assertTrue(html, html.matches("(?s).*Passed:</td>\\s*<td>1</td>.*"));
	}
}
