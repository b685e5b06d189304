/*
 * Builds two taxonomy packages as zips in the working folder and runs the conformance launcher on
 * them in a separate process. It then reads the report.html the launcher writes and matches its
 * texts and totals. The zips are written before the run because the test case refers to them by
 * name.
 */
package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * LaunchTaxonomyPackageConformanceSuiteXHTML on the small test case suites/tp/tp-mini.xml (no namespace): a package
 * with metadata and catalog expected valid, a package without metadata with its right error code and with a wrong
 * one. The zips are built here from suites/tp/META-INF and the F0 taxonomy.
 */
public class TaxonomyPackageSuiteLauncherTest {

	/**
	 * Every entry sits under the top folder tp. metaFiles choose which META-INF files exist, so
	 * leaving out taxonomyPackage.xml gives a package without metadata. The F0 taxonomy always
	 * goes under tp/t.
	 */
	private static void zip(SampleRun run, String name, String... metaFiles) throws Exception {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(run.file(name)))) {
			for (String m : metaFiles) {
				// putNextEntry closes the entry before it, so each resource's bytes land only in
				// its own entry.
				z.putNextEntry(new ZipEntry("tp/META-INF/" + m));
				try (InputStream in = TaxonomyPackageSuiteLauncherTest.class.getResourceAsStream("/suites/tp/META-INF/" + m)) {
					in.transferTo(z);
				}
			}
			for (String t : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml" }) {
				z.putNextEntry(new ZipEntry("tp/t/" + t));
				try (InputStream in = TaxonomyPackageSuiteLauncherTest.class.getResourceAsStream("/f0/" + t)) {
					in.transferTo(z);
				}
			}
		}
	}

	@Test
	public void reportsTheValidPackageAndTheRightAndWrongErrorCodes() throws Exception {
		SampleRun run = new SampleRun().with("suites/tp", "tp-mini.xml");
		zip(run, "good.zip", "taxonomyPackage.xml", "catalog.xml");
		// This package lacks taxonomyPackage.xml, and the error expected for that is
		// tpe:metadataFileNotFound.
		zip(run, "none.zip", "catalog.xml");
		String out = run.run("API", LaunchTaxonomyPackageConformanceSuiteXHTML.class, "-f", "tp-mini.xml", "-o", "report.html");
		assertEquals(out, 0, run.exit);
		String html = new String(Files.readAllBytes(run.file("report.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("Test case is valid"));
		assertTrue(html, html.contains("Error code OK. Expected tpe:metadataFileNotFound - result is tpe:metadataFileNotFound."));
		// A variation expecting another code for the same result counts as not passed, not as an
		// error of the run.
		assertTrue(html, html.contains("Error code NOT PASS. Expected tpe:invalidCatalogFile - result is tpe:metadataFileNotFound."));
		// The not-passed cell shows the count 1 and a link to variation 3, the one with the wrong
		// code.
		assertTrue(html, html.matches("(?s).*Not passed:</td>\\s*<td>\\s*<a name=\"down\" />\\s*1\\s*<a href=\"#3\">3</a>.*"));
		// Two passed plus one not passed accounts for all three variations.
		assertTrue(html, html.matches("(?s).*Passed:</td>\\s*<td>2</td>.*"));
	}
}
