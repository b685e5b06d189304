package com.elbeno.xbrl.adins.esef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.rs.lic.TestLicence;

/**
 * ESEF rules on an Inline XBRL report package (zip: reports/report.xhtml with the extension and a
 * stand-in of the ESMA core schema).
 */
public class ESEFProcessorTest {

	static final String VALID_LEI = "529900ABCDEFGHIJKL19";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21", "IXBRL", "XDT", "ESEF");
	}

	static byte[] resource(String path) throws Exception {
		try (InputStream in = ESEFProcessorTest.class.getResourceAsStream(path)) {
			return in.readAllBytes();
		}
	}

	/** Writes the report package with the given LEI and returns the entry point inside the zip. */
	static URI reportPackage(File dir, String lei) throws Exception {
		return reportPackage(dir, lei, "");
	}

	/** The same, with images added before the first paragraph of the report (the package holds logo.png). */
	static URI reportPackage(File dir, String lei, String images) throws Exception {
		File zip = new File(dir, "rp-" + lei + images.length() + ".zip");
		String report = new String(resource("/esef/report.xhtml"), StandardCharsets.UTF_8).replace("../f0/t.xsd", "t.xsd")
				.replace(VALID_LEI, lei).replace("<p>Part A:", images + "<p>Part A:");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			put(out, "rp/reports/report.xhtml", report.getBytes(StandardCharsets.UTF_8));
			put(out, "rp/reports/logo.png", resource("/esef/logo.png"));
			put(out, "rp/reports/esef_cor.xsd", resource("/esef/esef_cor.xsd"));
			for (String f : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml" }) {
				put(out, "rp/reports/" + f, resource("/f0/" + f));
			}
		}
		return new URI("jar:" + zip.getAbsolutePath() + "!rp/reports/report.xhtml");
	}

	static void put(ZipOutputStream out, String name, byte[] content) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(content);
		out.closeEntry();
	}

	/** Loads the report package and returns the messages of the ESEF report. */
	static List<String> esef(URI entry, String version) throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core,XBRLDimensions,UTR,ESEF");
		if (version != null) {
			props.setProperty(ESEFProcessor.ESEF_VERSION, version);
		}
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(entry);
		XBRLValidationReport report = dts.getProcessor("ESEF").validate();
		List<String> messages = new ArrayList<>();
		for (Iterator<XBRLInconsistency> it = report.getInconsistencies(); it.hasNext();) {
			messages.add(it.next().getMessage());
		}
		return messages;
	}

	static boolean anyContains(List<String> messages, String text) {
		for (String m : messages) {
			if (m.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void reportPackageWithValidLeiPassesTheLeiRule() throws Exception {
		List<String> messages = esef(reportPackage(tmp.getRoot(), VALID_LEI), ESEFProcessor.ESEF_VERSION_NOV302021);
		// the rules ran (the extension misses its definition linkbase) ...
		assertTrue(messages.toString(), anyContains(messages, "Issuer taxonomy extension is missing definition linkbase"));
		// ... and the LEI rule found nothing
		assertFalse(messages.toString(), anyContains(messages, "G2.1.1"));
	}

	@Test
	public void leiWithWrongCheckDigitIsReported() throws Exception {
		List<String> messages = esef(reportPackage(tmp.getRoot(), "529900ABCDEFGHIJKL18"), ESEFProcessor.ESEF_VERSION_NOV302021);
		assertTrue(messages.toString(), anyContains(messages,
				"In context 'c1' the identifier value is '529900ABCDEFGHIJKL18'. LEI value 529900ABCDEFGHIJKL18 Invalid checksum."));
	}

	@Test
	public void withoutTheVersionOfTheLoadedTaxonomyOnlyTheMissingTaxonomyIsReported() throws Exception {
		List<String> messages = esef(reportPackage(tmp.getRoot(), "529900ABCDEFGHIJKL18"), ESEFProcessor.ESEF_VERSION_DEC072020);
		assertEquals(messages.toString(), 1, messages.size());
		assertTrue(messages.get(0), messages.get(0).contains("The DTS does not include ESMA taxonomy"));
	}

	@Test
	public void imagesMustBeFilesOfThePackage() throws Exception {
		List<String> messages = esef(reportPackage(tmp.getRoot(), VALID_LEI, "<p><img src=\"logo.png\" alt=\"logo\"/><img src=\"missing.png\" alt=\"none\"/></p>"),
				ESEFProcessor.ESEF_VERSION_NOV302021);
		assertTrue(messages.toString(), anyContains(messages, "invalid content on src attribute for img, image not found. File name is 'missing.png'."));
		assertFalse(messages.toString(), anyContains(messages, "File name is 'logo.png'"));
	}

	/** Runs in a class loader of its own: the processor reads its licence once, when its class is loaded. */
	public static List<String> unlicensedRun(String dir) throws Exception {
		TestLicence.grant("API", "XBRL21", "IXBRL", "XDT");
		return esef(reportPackage(new File(dir), VALID_LEI), ESEFProcessor.ESEF_VERSION_NOV302021);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void withoutTheFeatureTheProcessorReportsUnlicensed() throws Exception {
		List<URL> urls = new ArrayList<>();
		for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(p).toURI().toURL());
		}
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			// the container finds its processors through the context class loader
			Thread.currentThread().setContextClassLoader(loader);
			Method run = loader.loadClass(ESEFProcessorTest.class.getName()).getMethod("unlicensedRun", String.class);
			List<String> messages = (List<String>) run.invoke(null, tmp.newFolder().getAbsolutePath());
			assertEquals(messages.toString(), 1, messages.size());
			assertTrue(messages.get(0), messages.get(0).contains("The module ESEF is not licensed"));
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}
}
