/*
 * Tests a multi-DTS validation service set up from a description file under /multidts, with that
 * file's folder as base. Each upload wraps a test file as a MultiDTSValidationFile, and Results
 * records one "container exceptions/inconsistencies" line per report. validate returns whether the
 * file was matched to a DTS, and getCalculatedFileName then tells where it was placed.
 */
package com.elbeno.xbrl.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.rs.lic.TestLicence;

/**
 * Files validated each against the declared DTS it belongs to.
 */
public class MultiDTSValidationServiceTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21", "XDT");
	}

	static File file(String path) throws Exception {
		return new File(MultiDTSValidationServiceTest.class.getResource(path).toURI());
	}

	static MultiDTSValidationFile upload(String path) throws Exception {
		return upload(file(path));
	}

	static MultiDTSValidationFile upload(File f) {
		return new MultiDTSValidationFile() {
			public InputStream getInputStream() throws IOException {
				return new FileInputStream(f);
			}

			public String getName() {
				// The upload name carries a backslash folder before the file name.
				return "C:\\uploads\\" + f.getName();
			}

			public File getInstanceFile() {
				return f;
			}
		};
	}

	static class Results implements MultiDTSValidationHandler {
		List<String> seen = new ArrayList<>();

		public void processReport(XBRLInstance instanceIn, XBRLValidationReport report) {
			// "-" marks a report given without an instance.
			seen.add((instanceIn == null ? "-" : instanceIn.getContainer().getName()) + " " + report.getExceptionsCount() + "/"
					+ report.getInconsistenciesCount());
		}
	}

	static MultiDTSValidationService service(String name) throws Exception {
		MultiDTSValidationService s = new MultiDTSValidationService();
		File description = file("/multidts/" + name);
		// The description's folder is the base the service resolves against.
		s.init(description.toURI(), description.getParentFile().toURI());
		return s;
	}

	@Test
	public void eachFileAgainstItsOwnDTS() throws Exception {
		MultiDTSValidationService s = service("service.xml");
		Results r = new Results();
		// Each accepted file produces one report through the handler.
		assertTrue(s.validate(upload("/f0/bad.xbrl"), r));
		assertTrue(s.getCalculatedFileName(), s.getCalculatedFileName().endsWith("/multidts/checked/f0/bad.xbrl"));
		assertTrue(s.validate(upload("/explorers/dim.xbrl"), r));
		assertTrue(s.getCalculatedFileName(), s.getCalculatedFileName().endsWith("/multidts/checked/regions/dim.xbrl"));
		// bad.xbrl gives one inconsistency under F0, and the dimensional file is clean under
		// Regions.
		assertEquals("[F0 0/1, Regions 0/0]", r.seen.toString());
		// no declared DTS holds its schema and there is no open DTS
		assertFalse(s.validate(upload("/multidts/stray.xbrl"), r));
		// A refused file gets no report.
		assertEquals(2, r.seen.size());
	}

	@Test
	public void openDTSTakesWhatNoDeclaredDTSHolds() throws Exception {
		MultiDTSValidationService s = service("open.xml");
		Results r = new Results();
		// schema next to the instance
		assertTrue(s.validate(upload("/f0/ok.xbrl"), r));
		// With no declared DTS holding it, the name is built under the open DTS's instance base.
		assertEquals("http://127.0.0.1:9/filings/ok.xbrl", s.getCalculatedFileName());
		// schema under the instance URL of the open DTS: read from the folder the file was uploaded to
		File folder = tmp.newFolder("upload");
		for (String n : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml" }) {
			Files.copy(file("/f0/" + n).toPath(), new File(folder, n).toPath());
		}
		Files.copy(file("/multidts/filed.xbrl").toPath(), new File(folder, "filed.xbrl").toPath());
		assertTrue(s.validate(upload(new File(folder, "filed.xbrl")), r));
		// a schema that cannot be found is a discovery error reported without an instance
		assertTrue(s.validate(upload("/multidts/stray.xbrl"), r));
		// The open DTS container reports a null name, and stray.xbrl gives one exception with no
		// instance.
		assertEquals("[null 0/0, null 0/0, - 1/0]", r.seen.toString());
	}
}
