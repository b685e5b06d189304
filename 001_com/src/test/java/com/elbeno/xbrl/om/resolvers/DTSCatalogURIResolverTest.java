package com.elbeno.xbrl.om.resolvers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.rs.lic.TestLicence;

/**
 * The OASIS catalog XBRLCatalog.xml, found through the catalog directory setting (xbrl.rs.catalog), maps
 * the remote URL of the F0 taxonomy (http://127.0.0.1:9/t/, where nothing answers) to the local copy. The
 * catalog files are read once per process when the catalog resolver starts, so the loads run in a JVM of their
 * own, started with that setting.
 */
public class DTSCatalogURIResolverTest {

	/** Child process: loads each instance named in args and prints one line per load. */
	public static void main(String[] args) throws Exception {
		TestLicence.grant("API", "XBRL21");
		for (String name : args) {
			Properties props = new Properties();
			props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
			try {
				DTSContainer dts = DTSContainer.newEmptyContainer(props);
				dts.load(DTSCatalogURIResolverTest.class.getResource("/resolvers/" + name).toURI());
				System.out.println(name + ": " + dts.getStatus() + " Total="
						+ (dts.getConcept(new QName("http://example.com/t", "Total")) != null) + " report="
						+ dts.validate().isEmpty());
			} catch (DTSDiscoveryException e) {
				System.out.println(name + ": " + e.getMessage());
			}
		}
		System.exit(0);
	}

	@Test
	public void catalogMapsRemoteURLToLocalFiles() throws Exception {
		File catalogDir = new File(getClass().getResource("/resolvers/catalog/XBRLCatalog.xml").toURI()).getParentFile();
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dxbrl.rs.catalog=" + catalogDir.getPath(),
				DTSCatalogURIResolverTest.class.getName(), "remote.xbrl", "gone.xbrl");
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor(60, TimeUnit.SECONDS);
		List<String> lines = Arrays.asList(out.trim().split("\\R"));
		assertEquals(out, 2, lines.size());
		assertEquals("remote.xbrl: LOADED Total=true report=true", lines.get(0));
		// a catalog entry whose target is missing names both the URL and the local file it was mapped to
		String gone = new File(catalogDir, "gone/t.xsd").toURI().toString();
		assertTrue(lines.get(1), lines.get(1).startsWith("gone.xbrl: An error occurred while reading http://127.0.0.1:9/gone/t.xsd"));
		assertTrue(lines.get(1), lines.get(1).endsWith("File with location: http://127.0.0.1:9/gone/t.xsd has been resolved via catalogs to: "
				+ gone + " But the target files does not exists."));
	}
}
