/*
 * Each test builds a package zip in a shared temp folder from a META-INF variant plus the F0
 * fixture, then hands it to TaxonomyPackageURIResolver. getPackage registers a valid package
 * process-wide, and a fresh DTSContainer with no resolver property then resolves the remote URL
 * through it. For an invalid zip, getPackage returns null and getTaxonomyPackageError gives the
 * typed error. The success test removes its package in finally, then checks that the same load
 * fails without it.
 */
package com.elbeno.xbrl.om.resolvers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.resolvers.errors.TPValidationException;
import com.elbeno.xbrl.om.resolvers.errors.TPtpeInvalidCatalogFile;
import com.elbeno.xbrl.om.resolvers.errors.TPtpeMetadataFileNotFound;
import com.rs.lic.TestLicence;

/**
 * The F0 taxonomy published at http://127.0.0.1:9/t/ (a closed port: nothing answers there) is loaded
 * from a taxonomy package zip whose catalog maps that URL to the package's own files; broken packages are
 * reported. The zips are built here from src/test/resources/resolvers and the F0 fixture.
 */
public class TaxonomyPackageURIResolverTest {

	/**
	 * One folder for all tests. Each test uses its own zip name, so files are not overwritten.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	static File resource(String path) throws Exception {
		return new File(TaxonomyPackageURIResolverTest.class.getResource(path).toURI());
	}

	/** tp/META-INF/{metaFiles} from resolvers/{meta}/META-INF, and the F0 taxonomy as tp/t/. */
	static File zip(String name, String meta, String... metaFiles) throws Exception {
		// metaFiles chooses which META-INF files go in; leaving out taxonomyPackage.xml gives the
		// missing-metadata case.
		File f = new File(tmp.getRoot(), name);
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (String m : metaFiles) {
				z.putNextEntry(new ZipEntry("tp/META-INF/" + m));
				z.write(Files.readAllBytes(resource("/resolvers/" + meta + "/META-INF/" + m).toPath()));
			}
			for (String t : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml" }) {
				// The taxonomy sits under tp/t/, where the package catalog of the tp variant is
				// expected to map the remote URL.
				z.putNextEntry(new ZipEntry("tp/t/" + t));
				z.write(Files.readAllBytes(resource("/f0/" + t).toPath()));
			}
		}
		return f;
	}

	static DTSContainer loadRemoteInstance() throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(resource("/resolvers/remote.xbrl").toURI());
		return dts;
	}

	@Test
	public void remoteTaxonomyLoadsFromPackage() throws Exception {
		File zip = zip("tp.zip", "tp", "taxonomyPackage.xml", "catalog.xml");
		TaxonomyPackageURIResolver.TaxonomyPackage p = TaxonomyPackageURIResolver.getPackage(zip);
		// If registration failed, the assertion message shows the package error.
		assertNotNull(String.valueOf(TaxonomyPackageURIResolver.getTaxonomyPackageError(zip)), p);
		try {
			DTSContainer dts = loadRemoteInstance();
			assertEquals(DTSContainer.Status.LOADED, dts.getStatus());
			assertNotNull(dts.getConcept(new QName("http://example.com/t", "Total")));
			assertTrue(dts.validate().isEmpty());
		} finally {
			// Unregistering in finally keeps a failed assertion from leaving the package in place
			// for the load that must fail.
			TaxonomyPackageURIResolver.removePackage(p);
		}
		// without the package the same URL leads nowhere
		try {
			loadRemoteInstance();
			fail();
		} catch (DTSDiscoveryException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("http://127.0.0.1:9/t/t.xsd"));
		}
	}

	@Test
	public void malformedCatalogIsReported() throws Exception {
		File bad = zip("bad.zip", "badcatalog", "taxonomyPackage.xml", "catalog.xml");
		// A broken package is not registered; its error is fetched separately by the same file.
		assertNull(TaxonomyPackageURIResolver.getPackage(bad));
		TPValidationException e = TaxonomyPackageURIResolver.getTaxonomyPackageError(bad);
		assertTrue(String.valueOf(e), e instanceof TPtpeInvalidCatalogFile);
		// The message names the zip by its file name, followed by the parser's complaint, which
		// must mention rewriteURI.
		assertTrue(e.getMessage(), e.getMessage().startsWith("The catalog file of the taxonomy package bad.zip is not valid:"));
		assertTrue(e.getMessage(), e.getMessage().contains("rewriteURI"));
	}

	@Test
	public void packageWithoutMetadataFileIsReported() throws Exception {
		File none = zip("none.zip", "tp", "catalog.xml");
		assertNull(TaxonomyPackageURIResolver.getPackage(none));
		TPValidationException e = TaxonomyPackageURIResolver.getTaxonomyPackageError(none);
		assertTrue(String.valueOf(e), e instanceof TPtpeMetadataFileNotFound);
		// The whole message is fixed, with the zip's file name in it.
		assertEquals("The taxonomy package none.zip has no META-INF/taxonomyPackage.xml file.", e.getMessage());
	}
}
