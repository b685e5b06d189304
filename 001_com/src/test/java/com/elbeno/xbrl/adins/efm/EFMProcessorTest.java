/*
 * Runs the EFM processor on small filings from the /efm test resources and checks the texts of the
 * messages it reports. Before any test, a taxonomies list is written into the class's temporary
 * folder and announced through a system property, so every validation built by efm() finds it. The
 * tests then vary the filing, through a parameter resolver or through copies rewritten into
 * subfolders. The licence test repeats a run in a fresh class loader, so the processor there sees
 * a licence without the EFM feature.
 */
package com.elbeno.xbrl.adins.efm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.TestLicence;

/**
 * SEC filing rules on a small 8-K instance whose DTS imports a stand-in of the 2012 dei schema; the
 * list of SEC taxonomies is a local file named by the system property edgar-taxonomies-url.
 */
public class EFMProcessorTest {

	/**
	 * One folder for the whole class, created before the first test and deleted after the last;
	 * the list, the "10q" and "unlisted" copies and the fresh folders of the licence test all live
	 * in it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void licensed() throws Exception {
		// The grant comes before any validation, because the processor's licence state is fixed
		// when its class is first loaded.
		TestLicence.grant("API", "XBRL21", "XDT", "EFM");
		taxonomiesList(tmp.getRoot());
	}

	static URI res(String name) throws Exception {
		// getResource returns null for a missing resource, so a misspelt name fails here with a
		// NullPointerException.
		return EFMProcessorTest.class.getResource("/efm/" + name).toURI();
	}

	/** Writes the list (and its schema) naming the location of the dei stand-in, and points the setting at it. */
	static void taxonomiesList(File dir) throws Exception {
		String list;
		// The list resource is read as text so that its placeholders can be replaced before it is
		// written out.
		try (InputStream in = EFMProcessorTest.class.getResourceAsStream("/efm/edgartaxonomies.xml")) {
			list = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		File xsd = new File(dir, "edgartaxonomies.xsd");
		// Files.copy fails when the target already exists, so each call needs its own directory:
		// the class root here, a new folder in unlicensedRun.
		Files.copy(new File(res("edgartaxonomies.xsd")).toPath(), xsd.toPath());
		// DEI_HREF becomes the absolute URI of the dei schema resource, and the quoted relative
		// schema name becomes the file URI of the copy, so the list still resolves after it moves
		// to the temporary folder.
		list = list.replace("DEI_HREF", res("dei-2012-01-31.xsd").toString())
				.replace("\"edgartaxonomies.xsd\"", "\"" + xsd.toURI() + "\"");
		File file = new File(dir, "edgartaxonomies.xml");
		Files.write(file.toPath(), list.getBytes(StandardCharsets.UTF_8));
		// System properties are shared by the whole JVM and by every class loader, so a later call
		// (as in unlicensedRun) repoints all following validations to its own list.
		System.setProperty(EFMProcessor.EDGAR_TAXONOMIES_URL, file.toURI().toString());
	}

	static XBRLValidationReport efm(URI instance, Properties extra) throws Exception {
		Properties props = new Properties();
		// EFM comes last in the sequence, after the core, dimensions and UTR processors.
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core,XBRLDimensions,UTR,EFM");
		props.setProperty(EFMProcessor.EFM_VERSION, EFMProcessor.EFM_VERSION_18_120228);
		// putAll runs after the defaults, so an extra entry with the same key replaces them;
		// values need not be strings, as the resolver object in one test shows.
		props.putAll(extra);
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(instance);
		// Only the EFM processor validates, so the report holds its findings and not those of the
		// whole container.
		return dts.getProcessor("EFM").validate();
	}

	static String exceptions(XBRLValidationReport report) {
		// Messages are joined with newlines so one contains() check covers all exceptions, and the
		// whole text is shown when an assertion fails.
		StringBuilder sb = new StringBuilder();
		for (Iterator<XBRLValidationException> it = report.getExceptions(); it.hasNext();) {
			sb.append(it.next().getMessage()).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void missingDeiFactTheDocumentTypeRequiresIsReported() throws Exception {
		String messages = exceptions(efm(res("abc-20231231.xml"), new Properties()));
		// The expected text is matched literally, including the empty prefix before the colon.
		assertTrue(messages, messages.contains("Document type 8-K requires fact :EntityRegistrantName to be reported."));
	}

	@Test
	public void submissionTypeFromTheParameterResolverMustFitTheDocumentType() throws Exception {
		Properties props = new Properties();
		// The resolver answers only for submissionType and returns null for every other name;
		// isDefaultParameterValue returns false, so its answer is not taken as a default value.
		props.put(EFMProcessor.EFM_PARAMETER_RESOLVER, new EFMParameterResolver() {
			@Override
			public boolean isDefaultParameterValue(String name, Object potentialDefault) {
				return false;
			}

			@Override
			public Object getParameterValue(String name) {
				return "submissionType".equals(name) ? "10-K" : null;
			}
		});
		// The filing states 10-Q while the resolver says 10-K, so the incompatibility is expected.
		String messages = exceptions(efm(quarterlyReport(), props));
		assertTrue(messages, messages.contains("Document type is '10-Q' and parameter 'submissionType' value is '10-K' both are not compatible."));
		// Without the resolver the same filing must produce no message about the parameter, which
		// shows the message above comes from the parameter alone.
		messages = exceptions(efm(quarterlyReport(), new Properties()));
		assertFalse(messages, messages.contains("parameter 'submissionType'"));
	}

	@Test
	public void filingImportingATaxonomyMissingFromTheListIsNotValidated() throws Exception {
		File dir = new File(tmp.getRoot(), "unlisted");
		dir.mkdirs();
		String xsd = new String(Files.readAllBytes(new File(res("abc-20231231.xsd")).toPath()), StandardCharsets.UTF_8);
		// The replacement targets the whole closing of the dei import, so the dei location becomes
		// absolute and a second import, of the XBRL Dimensions schema, is appended after it.
		Files.write(new File(dir, "abc-20231231.xsd").toPath(), xsd.replace("\"dei-2012-01-31.xsd\"/>", "\"" + res("dei-2012-01-31.xsd")
				+ "\"/>\n  <xs:import namespace=\"http://xbrl.org/2005/xbrldt\" schemaLocation=\"http://www.xbrl.org/2005/xbrldt-2005.xsd\"/>")
				.getBytes(StandardCharsets.UTF_8));
		// The instance is copied beside the rewritten schema so that its relative schema reference
		// resolves to the copy.
		Files.copy(new File(res("abc-20231231.xml")).toPath(), new File(dir, "abc-20231231.xml").toPath());
		XBRLValidationReport report = efm(new File(dir, "abc-20231231.xml").toURI(), new Properties());
		// No exceptions are expected, because the processor is expected to skip EFM validation for
		// this DTS instead.
		assertEquals(0, report.getExceptionsCount());
		// next() throws NoSuchElementException when the report has no inconsistency, which fails
		// the test.
		XBRLInconsistency only = report.getInconsistencies().next();
		assertTrue(only.getMessage(), only.getMessage().contains("The DTS does not include SEC taxonomy schemas. No EFM validation shall be performed at all."));
	}

	/**
	 * The timeout makes the test fail instead of hanging if checking the footnote does not finish
	 * within 60 seconds.
	 */
	@Test(timeout = 60000)
	public void footnoteWithAnUnclosedCommentIsChecked() throws Exception {
		String messages = exceptions(efm(res("footnote.xml"), new Properties()));
		// Reaching the usual missing-fact message shows the processor went on past the footnote.
		assertTrue(messages, messages.contains("Document type 8-K requires fact :EntityRegistrantName to be reported."));
	}

	/** The filing as a 10-Q (its schema beside it imports the dei stand-in where the list names it). */
	static URI quarterlyReport() throws Exception {
		File dir = new File(tmp.getRoot(), "10q");
		// The copies are written only on the first call; the second call in the same test reuses
		// them.
		if (!dir.isDirectory()) {
			dir.mkdirs();
			String xsd = new String(Files.readAllBytes(new File(res("abc-20231231.xsd")).toPath()), StandardCharsets.UTF_8);
			// The relative dei location becomes absolute; unlike the unlisted copy, no other
			// import is added.
			Files.write(new File(dir, "abc-20231231.xsd").toPath(), xsd.replace("\"dei-2012-01-31.xsd\"", "\"" + res("dei-2012-01-31.xsd") + "\"")
					.getBytes(StandardCharsets.UTF_8));
			String xml = new String(Files.readAllBytes(new File(res("abc-20231231.xml")).toPath()), StandardCharsets.UTF_8);
			// Only the element text 8-K is replaced, since the brackets of the match keep other
			// occurrences untouched.
			Files.write(new File(dir, "abc-20231231.xml").toPath(), xml.replace(">8-K<", ">10-Q<").getBytes(StandardCharsets.UTF_8));
		}
		return new File(dir, "abc-20231231.xml").toURI();
	}

	/** Runs in a class loader of its own: the processor reads its licence once, when its class is loaded. */
	public static List<String> unlicensedRun(String dir) throws Exception {
		// In the separate class loader TestLicence is a separate class with its own state, so this
		// grant, without EFM, is the one that processor sees.
		TestLicence.grant("API", "XBRL21", "XDT");
		// The directory comes from the caller because the rule field of the reloaded class is
		// never applied and has no folder of its own.
		taxonomiesList(new File(dir));
		List<String> messages = new ArrayList<>();
		// Inconsistencies are collected, not exceptions, because that is where the unlicensed
		// message is expected.
		for (Iterator<XBRLInconsistency> it = efm(res("abc-20231231.xml"), new Properties()).getInconsistencies(); it.hasNext();) {
			messages.add(it.next().getMessage());
		}
		return messages;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void withoutTheFeatureTheProcessorReportsUnlicensed() throws Exception {
		List<URL> urls = new ArrayList<>();
		// The test class path is turned into URLs so the new loader can load every class of the
		// test again.
		for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(p).toURI().toURL());
		}
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		// With the platform loader as parent, classes on the class path are not delegated to the
		// application loader, so the processor, the licence and this test class get fresh copies
		// with fresh static state; closing the loader releases its files.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			// the container finds its processors through the context class loader
			Thread.currentThread().setContextClassLoader(loader);
			// The method is found by reflection because the reloaded test class is a different
			// class from this one.
			Method run = loader.loadClass(EFMProcessorTest.class.getName()).getMethod("unlicensedRun", String.class);
			// The List interface comes from the platform, shared by both loaders, so the cast of
			// the returned value works.
			List<String> messages = (List<String>) run.invoke(null, tmp.newFolder().getAbsolutePath());
			// Exactly one message is expected: the unlicensed module reports that and nothing
			// else.
			assertEquals(messages.toString(), 1, messages.size());
			assertTrue(messages.get(0), messages.get(0).contains("The module EFM is not licensed"));
		} finally {
			// The previous context loader is put back even on failure, so later tests find their
			// processors through the usual loader.
			Thread.currentThread().setContextClassLoader(previous);
		}
	}
}
