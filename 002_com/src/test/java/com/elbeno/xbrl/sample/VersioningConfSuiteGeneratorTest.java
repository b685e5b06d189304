/*
 * Runs the versioning suite generator, with no arguments, from a working folder named work under a
 * fresh temporary root. The suite is placed beside that folder. The test then checks the report
 * written under uc01/out for the event of the added concept, and checks that the launch file now
 * refers to that report.
 */
package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * GenerateOutVersioningConfSuite on the small suite in suites/versioning (working folder <tmp>/work, index
 * ../conformance-versioning/xvt.xml with one launch file comparing v1 and v2 of a tiny taxonomy, where v2 adds t:PartC).
 */
public class VersioningConfSuiteGeneratorTest {

	@Test
	public void writesTheEventOfTheAddedConceptBesideTheLaunchFile() throws Exception {
		// A root of its own keeps the paths starting with ../ from work inside this temporary
		// tree.
		File root = Files.createTempDirectory("vgen").toFile();
		SampleRun run = new SampleRun(new File(root, "work"));
		String suite = "../conformance-versioning/";
		for (String n : new String[] { "xvt.xml", "lib/xvt.xsd", "lib/versioning-2007-11-02.xsd", "lib/versioning-conf-suite-2007-11-02.xsd",
				"uc01/testcase.xml", "uc01/v1/t.xsd", "uc01/v1/lab.xml", "uc01/v2/t.xsd", "uc01/v2/lab.xml" }) {
			// Paths starting with ../ land in root/conformance-versioning, beside the work folder.
			run.copy("suites/versioning/" + n, suite + n);
		}
		String out = run.run("API,XBRL21,VP", GenerateOutVersioningConfSuite.class);
		assertEquals(out, 0, run.exit);
		File report = new File(root, "conformance-versioning/uc01/out/testcase.xml");
		assertTrue(out, report.isFile());
		String xml = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		// v2 adds t:PartC, so the report must hold a new-concept event naming PartC.
		assertTrue(xml, xml.contains("EvConceptNew"));
		assertTrue(xml, xml.contains("PartC"));
		String launch = new String(Files.readAllBytes(new File(root, "conformance-versioning/uc01/testcase.xml").toPath()), StandardCharsets.UTF_8);
		// The launch file is changed to refer to the report by its path relative to itself.
		assertTrue(launch, launch.contains("out/testcase.xml"));
	}
}
