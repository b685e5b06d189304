/*
 * addPackageURI records a zip in the given catalog file, and the id from its
 * xbrlCacheInfo.properties then appears in installedPackagesIDs. Registration is process-wide, so
 * a DTSContainer created afterwards resolves the URLs below the zip's uriStartString with no extra
 * properties. removePackage takes that id, drops the package and rewrites the catalog file, after
 * which the same load fails.
 */
package com.elbeno.xbrl.om.resolvers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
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
import com.rs.lic.TestLicence;

/**
 * A zipped taxonomy added to the zip catalog (as the remote catalog does after a download) serves
 * the URLs below the uriStartString of its xbrlCacheInfo.properties; removing it rewrites the catalog file.
 */
public class ZipCascadeURIResolverTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	static File resource(String path) throws Exception {
		return new File(ZipCascadeURIResolverTest.class.getResource(path).toURI());
	}

	/**
	 * With withInfo false, the zip holds only the taxonomy files and has no
	 * xbrlCacheInfo.properties.
	 */
	static File zip(String name, boolean withInfo) throws Exception {
		File f = new File(tmp.getRoot(), name);
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			if (withInfo) {
				z.putNextEntry(new ZipEntry("tax/xbrlCacheInfo.properties"));
				z.write(Files.readAllBytes(resource("/resolvers/zipcascade/xbrlCacheInfo.properties").toPath()));
			}
			for (String t : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml" }) {
				z.putNextEntry(new ZipEntry("tax/" + t));
				z.write(Files.readAllBytes(resource("/f0/" + t).toPath()));
			}
		}
		return f;
	}

	static DTSContainer load() throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(resource("/resolvers/zipped.xbrl").toURI());
		return dts;
	}

	@Test
	public void zippedTaxonomyServesItsURLs() throws Exception {
		File catalog = tmp.newFile("RSZIPCatalog.xml");
		// Starts from a catalog with an empty root element.
		Files.write(catalog.toPath(), "<ZIPcatalog xmlns=\"http://www.reportingstandard.com/ZIPCatalogs/2011\"/>".getBytes(StandardCharsets.UTF_8));
		// "tax" is the folder inside the zip that holds the taxonomy and its cache info.
		ZipCascadeURIResolver.addPackageURI(catalog, zip("zc.zip", true).toURI(), null, "tax", null, null, null);
		assertTrue(ZipCascadeURIResolver.installedPackagesIDs().contains("zc-test"));
		DTSContainer dts = load();
		assertEquals(DTSContainer.Status.LOADED, dts.getStatus());
		assertNotNull(dts.getConcept(new QName("http://example.com/t", "Total")));
		assertTrue(dts.validate().isEmpty());

		// Removal goes by the id read from the cache info, not by the zip file.
		ZipCascadeURIResolver.removePackage("zc-test");
		assertFalse(ZipCascadeURIResolver.installedPackagesIDs().contains("zc-test"));
		String rewritten = new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8);
		// The rewritten file keeps its root element but no longer contains any package.
		assertTrue(rewritten, rewritten.contains("ZIPcatalog") && !rewritten.contains("package"));
		try {
			load();
			fail();
		} catch (DTSDiscoveryException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("http://127.0.0.1:9/zc/t.xsd"));
		}
	}

	@Test
	public void zipWithoutCacheInfoIsNotAPackage() throws Exception {
		// A zip without cache info gives no id, and addPackageURI reports false.
		assertFalse(ZipCascadeURIResolver.addPackageURI(tmp.newFile("RSZIPCatalog2.xml"), zip("noinfo.zip", false).toURI(), null,
				"tax", null, null, null));
	}
}
