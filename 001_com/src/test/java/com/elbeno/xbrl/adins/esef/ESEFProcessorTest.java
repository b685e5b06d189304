/*
 * Builds Inline XBRL report packages as zip files in a temporary folder and checks the messages
 * the ESEF processor reports on them. Each package is assembled from the /esef and /f0 test
 * resources, with its text rewritten for the case at hand: an LEI, inserted images or facts,
 * renamed extension files, package metadata with or without a catalog, or a changed currency.
 * loaded() builds a container with the processors sequence and ESEF version, and esef() or
 * messages() turn a validation into the list of inconsistency texts that the assertions search.
 * The licence test repeats a run in a fresh class loader so the processor sees a licence without
 * the ESEF feature.
 */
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

	/**
	 * The report resource contains this LEI; reportPackage replaces it with the one under test,
	 * and the invalid variant used below differs from it only in its two check digits.
	 */
	static final String VALID_LEI = "529900ABCDEFGHIJKL19";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void licensed() {
		// IXBRL is granted along with ESEF because the entry point of every package is an Inline
		// XBRL document.
		TestLicence.grant("API", "XBRL21", "IXBRL", "XDT", "ESEF");
	}

	static byte[] resource(String path) throws Exception {
		// A missing resource gives a null stream and fails with a NullPointerException.
		try (InputStream in = ESEFProcessorTest.class.getResourceAsStream(path)) {
			return in.readAllBytes();
		}
	}

	/** Writes the report package with the given LEI and returns the entry point inside the zip. */
	static URI reportPackage(File dir, String lei) throws Exception {
		// An empty images text inserts nothing, so the report keeps its original content.
		return reportPackage(dir, lei, "");
	}

	/** The same, with images added before the first paragraph of the report (the package holds logo.png). */
	static URI reportPackage(File dir, String lei, String images) throws Exception {
		// The name combines the LEI and the length of the inserted text so that variants in the
		// same folder get separate zips, e.g. the valid LEI with no images gives
		// rp-529900ABCDEFGHIJKL190.zip; a later package with the same name overwrites the earlier
		// one.
		File zip = new File(dir, "rp-" + lei + images.length() + ".zip");
		// The schema reference becomes t.xsd because the schema is stored beside the report in the
		// zip; the inserted text goes before the first paragraph starting with Part A.
		String report = new String(resource("/esef/report.xhtml"), StandardCharsets.UTF_8).replace("../f0/t.xsd", "t.xsd")
				.replace(VALID_LEI, lei).replace("<p>Part A:", images + "<p>Part A:");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			put(out, "rp/reports/report.xhtml", report.getBytes(StandardCharsets.UTF_8));
			put(out, "rp/reports/logo.png", resource("/esef/logo.png"));
			put(out, "rp/reports/esef_cor.xsd", resource("/esef/esef_cor.xsd"));
			// The extension schema and its label, presentation and calculation linkbases are
			// copied unchanged; no definition linkbase is added.
			for (String f : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml" }) {
				put(out, "rp/reports/" + f, resource("/f0/" + f));
			}
		}
		// The jar URI names the zip file and, after "!", the report entry inside it, which the
		// container loads as the entry point.
		return new URI("jar:" + zip.getAbsolutePath() + "!rp/reports/report.xhtml");
	}

	static void put(ZipOutputStream out, String name, byte[] content) throws Exception {
		// Each entry is closed before the next one is started.
		out.putNextEntry(new ZipEntry(name));
		out.write(content);
		out.closeEntry();
	}

	/** Writes a report package with its metadata (the identifier, publisher Acme in English), the extension schema named acme-2023-12-31.xsd. */
	static URI reportPackageWithMetadata(File dir, String identifier) throws Exception {
		return reportPackageWithMetadata(dir, identifier, "rp", true);
	}

	/** The same, in the given top folder of the zip, with or without META-INF/catalog.xml. */
	static URI reportPackageWithMetadata(File dir, String identifier, String topFolder, boolean catalog) throws Exception {
		// The name combines the top folder, the hash of the identifier and the catalog flag, so
		// each combination gets its own zip; the hash may be negative, giving a double dash.
		File zip = new File(dir, topFolder + "-" + identifier.hashCode() + catalog + ".zip");
		// The report points at the renamed extension schema and its root gets an English xml:lang.
		String report = new String(resource("/esef/report.xhtml"), StandardCharsets.UTF_8).replace("../f0/t.xsd", "acme-2023-12-31.xsd")
				.replace("<html ", "<html xml:lang=\"en\" ");
		String metadata = "<tp:taxonomyPackage xmlns:tp=\"http://xbrl.org/2016/taxonomy-package\" xml:lang=\"en\"><tp:identifier>" + identifier
				+ "</tp:identifier><tp:name>Report of Acme</tp:name><tp:publisher>Acme</tp:publisher></tp:taxonomyPackage>";
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			put(out, topFolder + "/META-INF/taxonomyPackage.xml", metadata.getBytes(StandardCharsets.UTF_8));
			// The catalog rewrites a fixed URI prefix to the reports folder, seen from META-INF;
			// without it the package has only its metadata file.
			if (catalog)
				put(out, topFolder + "/META-INF/catalog.xml", "<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\"><rewriteURI uriStartString=\"http://example.com/t/\" rewritePrefix=\"../reports/\"/></catalog>".getBytes(StandardCharsets.UTF_8));
			put(out, topFolder + "/reports/report.xhtml", report.getBytes(StandardCharsets.UTF_8));
			put(out, topFolder + "/reports/esef_cor.xsd", resource("/esef/esef_cor.xsd"));
			put(out, topFolder + "/reports/acme-2023-12-31.xsd", resource("/f0/t.xsd"));
			for (String f : new String[] { "lab.xml", "pre.xml", "cal.xml" }) {
				// The linkbases refer to concepts through t.xsd#, which must follow the schema to
				// its new name.
				put(out, topFolder + "/reports/" + f, new String(resource("/f0/" + f), StandardCharsets.UTF_8).replace("t.xsd#", "acme-2023-12-31.xsd#")
						.getBytes(StandardCharsets.UTF_8));
			}
		}
		return new URI("jar:" + zip.getAbsolutePath() + "!" + topFolder + "/reports/report.xhtml");
	}

	/** Loads the report package and returns the messages of the ESEF report. */
	static List<String> esef(URI entry, String version) throws Exception {
		// Only the ESEF processor validates here, so the list holds its findings alone.
		return messages(loaded(entry, version).getProcessor("ESEF").validate());
	}

	static DTSContainer loaded(URI entry, String version) throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core,XBRLDimensions,UTR,ESEF");
		// A null version leaves the property unset, so the processor chooses on its own.
		if (version != null) {
			props.setProperty(ESEFProcessor.ESEF_VERSION, version);
		}
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(entry);
		return dts;
	}

	/**
	 * Only inconsistencies are gathered; exceptions of the report are not looked at.
	 */
	static List<String> messages(XBRLValidationReport report) {
		List<String> messages = new ArrayList<>();
		for (Iterator<XBRLInconsistency> it = report.getInconsistencies(); it.hasNext();) {
			messages.add(it.next().getMessage());
		}
		return messages;
	}

	static boolean anyContains(List<String> messages, String text) {
		// Messages are matched by substring, so a short text such as a rule code finds any message
		// that contains it.
		for (String m : messages) {
			if (m.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void reportPackageWithValidLeiPassesTheLeiRule() throws Exception {
		// NOV302021 is the version under which the ESEF rules run on these packages; the DEC072020
		// test below shows the other outcome.
		List<String> messages = esef(reportPackage(tmp.getRoot(), VALID_LEI), ESEFProcessor.ESEF_VERSION_NOV302021);
		// the rules ran (the extension misses its definition linkbase) ...
		assertTrue(messages.toString(), anyContains(messages, "Issuer taxonomy extension is missing definition linkbase"));
		// ... and the LEI rule found nothing
		assertFalse(messages.toString(), anyContains(messages, "G2.1.1"));
	}

	@Test
	public void leiWithWrongCheckDigitIsReported() throws Exception {
		// Only the check digits differ from the valid LEI, so the rule must report a checksum
		// error in context c1.
		List<String> messages = esef(reportPackage(tmp.getRoot(), "529900ABCDEFGHIJKL18"), ESEFProcessor.ESEF_VERSION_NOV302021);
		assertTrue(messages.toString(), anyContains(messages,
				"In context 'c1' the identifier value is '529900ABCDEFGHIJKL18'. LEI value 529900ABCDEFGHIJKL18 Invalid checksum."));
	}

	@Test
	public void withoutTheVersionOfTheLoadedTaxonomyOnlyTheMissingTaxonomyIsReported() throws Exception {
		// The same wrong LEI goes unreported under this version: the only message is the missing
		// taxonomy.
		List<String> messages = esef(reportPackage(tmp.getRoot(), "529900ABCDEFGHIJKL18"), ESEFProcessor.ESEF_VERSION_DEC072020);
		assertEquals(messages.toString(), 1, messages.size());
		assertTrue(messages.get(0), messages.get(0).contains("The DTS does not include ESMA taxonomy"));
	}

	@Test
	public void imagesMustBeFilesOfThePackage() throws Exception {
		// logo.png is stored in the package and missing.png is not, so only the second image may
		// be reported.
		List<String> messages = esef(reportPackage(tmp.getRoot(), VALID_LEI, "<p><img src=\"logo.png\" alt=\"logo\"/><img src=\"missing.png\" alt=\"none\"/></p>"),
				ESEFProcessor.ESEF_VERSION_NOV302021);
		assertTrue(messages.toString(), anyContains(messages, "invalid content on src attribute for img, image not found. File name is 'missing.png'."));
		assertFalse(messages.toString(), anyContains(messages, "File name is 'logo.png'"));
	}

	@Test
	public void textFactWithoutLanguageIsReportedWhateverFactsFollowIt() throws Exception {
		// a text fact before the two numeric facts of the report, whose root has no xml:lang
		String fact = "<p><ix:nonNumeric xmlns:esef_cor=\"http://www.esma.europa.eu/taxonomy/2021-03-24/esef_cor\" name=\"esef_cor:NameOfReportingEntity\" contextRef=\"c1\"%s>Acme</ix:nonNumeric></p>";
		String missing = "xml:lang is missing of simple text fact 'esef_cor:NameOfReportingEntity'";
		// The two inserted texts differ in length, so each variant is written to its own zip.
		List<String> messages = esef(reportPackage(tmp.getRoot(), VALID_LEI, String.format(fact, "")), ESEFProcessor.ESEF_VERSION_NOV302021);
		assertTrue(messages.toString(), anyContains(messages, missing));
		messages = esef(reportPackage(tmp.getRoot(), VALID_LEI, String.format(fact, " xml:lang=\"en\"")), ESEFProcessor.ESEF_VERSION_NOV302021);
		assertFalse(messages.toString(), anyContains(messages, missing));
	}

	@Test
	public void reportPackageMetadataGivesTheIssuerNamespaceAndPublisher() throws Exception {
		// The whole container validates here, so messages of every processor in the sequence are
		// searched. The identifier matches the extension namespace, the lab.xml name breaks the
		// naming pattern, and the renamed schema is expected to pass it.
		List<String> messages = messages(loaded(reportPackageWithMetadata(tmp.getRoot(), "http://example.com/t"), ESEFProcessor.ESEF_VERSION_NOV302021).validate());
		assertFalse(messages.toString(), anyContains(messages, "The namespace must match the identifier in the taxonomy package"));
		assertTrue(messages.toString(), anyContains(messages, "extension file name 'rp/reports/lab.xml' does not matches the {base}-{date}_lab-{lang}.xml pattern"));
		assertFalse(messages.toString(), anyContains(messages, "'rp/reports/acme-2023-12-31.xsd'"));
		// An identifier that differs from the extension namespace must be reported as not
		// identifying the issuer.
		messages = messages(loaded(reportPackageWithMetadata(tmp.getRoot(), "http://example.com/other"), ESEFProcessor.ESEF_VERSION_NOV302021).validate());
		assertTrue(messages.toString(), anyContains(messages,
				"Extension taxonomy with namespace \"http://example.com/t\" shall identify the issuer. The namespace must match the identifier in the taxonomy package"));
	}

	@Test
	public void reportPackageWithoutCatalogValidatesWithoutItsMetadata() throws Exception {
		// The identifier matches, yet the mismatch is expected: without the catalog the package
		// metadata is not used for the namespace check.
		DTSContainer dts = loaded(reportPackageWithMetadata(tmp.getRoot(), "http://example.com/t", "rp", false), ESEFProcessor.ESEF_VERSION_NOV302021);
		List<String> messages = messages(dts.validate());
		assertTrue(messages.toString(), anyContains(messages, "The namespace must match the identifier in the taxonomy package"));
	}

	@Test
	public void eachValidationChecksTheFileNamesOfItsOwnPackage() throws Exception {
		// the rules of this version don't run on the report, G3.1.5 among them
		loaded(reportPackageWithMetadata(tmp.getRoot(), "http://example.com/t", "first", true), ESEFProcessor.ESEF_VERSION_DEC072020).validate();
		// The second package lives in the top folder rp; any message naming the first package's
		// folder would show state carried over from the earlier validation.
		List<String> messages = messages(loaded(reportPackageWithMetadata(tmp.getRoot(), "http://example.com/t"), ESEFProcessor.ESEF_VERSION_NOV302021).validate());
		assertTrue(messages.toString(), anyContains(messages, "extension file name 'rp/reports/lab.xml'"));
		assertFalse(messages.toString(), anyContains(messages, "'first/"));
	}

	@Test
	public void quotedDataUrlImageInAStyleIsNotReported() throws Exception {
		// The logo is inlined as base64 text in a quoted data URL of a style attribute, which must
		// not be reported as invalid content.
		String png = java.util.Base64.getEncoder().encodeToString(resource("/esef/logo.png"));
		List<String> messages = esef(reportPackage(tmp.getRoot(), VALID_LEI,
				"<p><img src=\"logo.png\" alt=\"logo\" style=\"background:url('data:image/png;base64," + png + "')\"/></p>"),
				ESEFProcessor.ESEF_VERSION_NOV302021);
		assertFalse(messages.toString(), anyContains(messages, "invalid content on style"));
	}

	@Test
	public void currencyAndReplacedCoreLabelOrReferenceAreFiledUnderTheirOwnCodes() throws Exception {
		// the facts are reported in USD, and the extension prohibits the label and the reference of a core (IFRS) concept
		File zip = new File(tmp.getRoot(), "rp-codes.zip");
		// A minimal core schema that declares one monetary concept, Revenue, for the extension's
		// linkbases to point at.
		String ifrs = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xbrli=\"http://www.xbrl.org/2003/instance\""
				+ " targetNamespace=\"http://xbrl.ifrs.org/taxonomy/2021-03-24/ifrs-full\" elementFormDefault=\"qualified\">"
				+ "<xs:import namespace=\"http://www.xbrl.org/2003/instance\" schemaLocation=\"http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd\"/>"
				+ "<xs:element id=\"ifrs-full_Revenue\" name=\"Revenue\" type=\"xbrli:monetaryItemType\" substitutionGroup=\"xbrli:item\""
				+ " xbrli:periodType=\"duration\" xbrli:balance=\"credit\" nillable=\"true\"/></xs:schema>";
		String loc = "<link:loc xlink:type=\"locator\" xlink:href=\"ifrs-full.xsd#ifrs-full_Revenue\" xlink:label=\"Revenue\"/>";
		// The label arc has use prohibited, which removes the core concept's label in the
		// extension.
		String label = loc + "<link:label xlink:type=\"resource\" xlink:label=\"Revenue_lbl\" xlink:role=\"http://www.xbrl.org/2003/role/label\" xml:lang=\"en\">Revenue</link:label>"
				+ "<link:labelArc xlink:type=\"arc\" xlink:arcrole=\"http://www.xbrl.org/2003/arcrole/concept-label\" xlink:from=\"Revenue\" xlink:to=\"Revenue_lbl\" use=\"prohibited\"/>";
		// A reference linkbase whose arc also has use prohibited, removing the core concept's
		// reference.
		String ref = "<link:linkbase xmlns:link=\"http://www.xbrl.org/2003/linkbase\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
				+ "<link:referenceLink xlink:type=\"extended\" xlink:role=\"http://www.xbrl.org/2003/role/link\">" + loc
				+ "<link:reference xlink:type=\"resource\" xlink:label=\"Revenue_ref\" xlink:role=\"http://www.xbrl.org/2003/role/reference\"/>"
				+ "<link:referenceArc xlink:type=\"arc\" xlink:arcrole=\"http://www.xbrl.org/2003/arcrole/concept-reference\" xlink:from=\"Revenue\" xlink:to=\"Revenue_ref\" use=\"prohibited\"/>"
				+ "</link:referenceLink></link:linkbase>";
		// This text replaces the closing appinfo tag of t.xsd, so the schema gains a reference to
		// ref.xml just before it.
		String refLinkbaseRef = "<link:linkbaseRef xlink:type=\"simple\" xlink:href=\"ref.xml\" xlink:role=\"http://www.xbrl.org/2003/role/referenceLinkbaseRef\""
				+ " xlink:arcrole=\"http://www.w3.org/1999/xlink/properties/linkbase\"/></xs:appinfo>";
		// The currency of the facts changes from EUR to USD.
		String report = new String(resource("/esef/report.xhtml"), StandardCharsets.UTF_8).replace("../f0/t.xsd", "t.xsd").replace("iso4217:EUR", "iso4217:USD");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			put(out, "rp/reports/report.xhtml", report.getBytes(StandardCharsets.UTF_8));
			put(out, "rp/reports/esef_cor.xsd", resource("/esef/esef_cor.xsd"));
			put(out, "rp/reports/ifrs-full.xsd", ifrs.getBytes(StandardCharsets.UTF_8));
			put(out, "rp/reports/ref.xml", ref.getBytes(StandardCharsets.UTF_8));
			put(out, "rp/reports/t.xsd", new String(resource("/f0/t.xsd"), StandardCharsets.UTF_8).replace("</xs:appinfo>", refLinkbaseRef)
					.getBytes(StandardCharsets.UTF_8));
			// The prohibited label goes at the end of the existing label link of lab.xml.
			put(out, "rp/reports/lab.xml", new String(resource("/f0/lab.xml"), StandardCharsets.UTF_8).replace("</link:labelLink>", label + "</link:labelLink>")
					.getBytes(StandardCharsets.UTF_8));
			for (String f : new String[] { "pre.xml", "cal.xml" }) {
				put(out, "rp/reports/" + f, resource("/f0/" + f));
			}
		}
		List<String> messages = esef(new URI("jar:" + zip.getAbsolutePath() + "!rp/reports/report.xhtml"), ESEFProcessor.ESEF_VERSION_NOV302021);
		// The currency, the replaced label and the replaced reference must each be reported under
		// its own code.
		assertTrue(messages.toString(), anyContains(messages, "factsWithOtherThanDeclaredCurrencyOnly - rule RTS Annex II Par 1 - Fact 'Numeric fact t:PartA'"));
		assertTrue(messages.toString(), anyContains(messages,
				"coreTaxonomyLabelModification - rule RTS Annex IV Par 8 - It looks like the extension taxonomy is replacing a label for core concept"));
		assertTrue(messages.toString(), anyContains(messages,
				"coreTaxonomyReferenceModification - rule RTS Annex IV Par 8 - It looks like the extension taxonomy is replacing a reference for core concept"));
		// Neither rule reference may appear under the code of a missing primary statement.
		assertFalse(messages.toString(), anyContains(messages, "missingPrimaryFinancialStatement - rule RTS Annex II Par 1 -"));
		assertFalse(messages.toString(), anyContains(messages, "missingPrimaryFinancialStatement - rule RTS Annex IV Par 8 -"));
	}

	/** Runs in a class loader of its own: the processor reads its licence once, when its class is loaded. */
	public static List<String> unlicensedRun(String dir) throws Exception {
		// In the separate class loader this grant, without ESEF, is the licence that the reloaded
		// processor reads.
		TestLicence.grant("API", "XBRL21", "IXBRL", "XDT");
		// The package is written into the caller's folder, because the rule field of the reloaded
		// class is never applied.
		return esef(reportPackage(new File(dir), VALID_LEI), ESEFProcessor.ESEF_VERSION_NOV302021);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void withoutTheFeatureTheProcessorReportsUnlicensed() throws Exception {
		List<URL> urls = new ArrayList<>();
		// The class path is turned into URLs so the new loader can load every class of the test
		// again.
		for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(p).toURI().toURL());
		}
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		// With the platform loader as parent, the processor, the licence and this test class are
		// loaded afresh with their own static state; closing the loader releases its files.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			// the container finds its processors through the context class loader
			Thread.currentThread().setContextClassLoader(loader);
			// Reflection is needed because the reloaded test class is a different class from this
			// one.
			Method run = loader.loadClass(ESEFProcessorTest.class.getName()).getMethod("unlicensedRun", String.class);
			// The returned List type comes from the platform and is shared by both loaders, so the
			// cast works; the folder comes from this class's rule.
			List<String> messages = (List<String>) run.invoke(null, tmp.newFolder().getAbsolutePath());
			// Exactly one message is expected: the unlicensed module reports that and nothing
			// else.
			assertEquals(messages.toString(), 1, messages.size());
			assertTrue(messages.get(0), messages.get(0).contains("The module ESEF is not licensed"));
		} finally {
			// The previous context loader is restored even on failure, so later tests find their
			// processors through the usual loader.
			Thread.currentThread().setContextClassLoader(previous);
		}
	}
}
