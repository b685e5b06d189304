/*
 * Checks that an XBRL instance assembled in code against the F0 taxonomy survives a save and
 * reload, validates without problems, can lose a fact, refuses to save without a licence, and
 * computes fraction and precision values. Each test copies the taxonomy files into a fresh
 * temporary folder, and build() loads t.xsd from there. That is why every instance is written to
 * built.xbrl in the same folder, where saving and reloading happen. Containers are made new for
 * each load so that a reload reads the file and not objects held in memory.
 */
package com.elbeno.xbrl.om.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.rs.lic.TestLicence;

/** An instance built in code on the F0 taxonomy: saved, loaded, validated, edited. */
public class InstanceModelTest {

	/**
	 * Namespace of the F0 taxonomy concepts; used to look up PartA, PartB and Total.
	 */
	private static final String T = "http://example.com/t";

	/**
	 * Temporary folder holding this test's copy of the taxonomy and the saved built.xbrl; replaced
	 * before every test.
	 */
	private File dir;

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	@Before
	public void taxonomyInATempFolder() throws Exception {
		// The four taxonomy files are copied from the /f0/ classpath resources, so the saved
		// instance can point at t.xsd beside it.
		dir = Files.createTempDirectory("instance").toFile();
		for (String n : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml" }) {
			Path to = new File(dir, n).toPath();
			Files.copy(getClass().getResourceAsStream("/f0/" + n), to, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@After
	public void licenceBack() {
		// Grants the licence again after every test, because the save-without-licence test revokes
		// it and later tests need it.
		TestLicence.grant("API", "XBRL21");
	}

	private static DTSContainer container() throws Exception {
		Properties props = new Properties();
		// Only the XBRL 2.1 core processor runs, so validation reports only core problems.
		props.setProperty(DTSContainer.PROP_PROCESSORS_SEQUENCE, "XBRL21Core");
		return DTSContainer.newEmptyContainer(props);
	}

	/** t.xsd loaded, an instance with context c1 (2023), unit EUR and PartA 60, PartB 40; not yet saved */
	private XBRLInstance build(DTSContainer dts) throws Exception {
		dts.load(new File(dir, "t.xsd").toURI());
		XBRLInstance instance = new XBRLInstance(dts);
		XBRLEntity entity = new XBRLEntity(dts, "http://example.com/id", "E1", null);
		XBRLContext ctx = new XBRLContext(instance, entity, new XBRLPeriod(dts, "2023-01-01", "2023-12-31"), null);
		ctx.setId("c1");
		XBRLUnit eur = new XBRLUnit(dts, "EUR");
		eur.setId("u1");
		// The unit must be added to the root node before the numeric facts that refer to it.
		instance.getInstanceRootNode().addUnit(eur);
		XBRLInstanceRootNode root = instance.getInstanceRootNode();
		// Value 60 with decimals 0 in DECIMALS mode; the facts attach themselves to root, which is
		// why the return value is not kept.
		new XBRLFactNumeric(root, ctx, (XBRLItem) dts.getConcept(new QName(T, "PartA")), eur, new BigDecimal(60), 0, XBRLNumber.ExactitudeMode.DECIMALS, null, true);
		new XBRLFactNumeric(root, ctx, (XBRLItem) dts.getConcept(new QName(T, "PartB")), eur, new BigDecimal(40), 0, XBRLNumber.ExactitudeMode.DECIMALS, null, true);
		// Gives the target file for save(); building the instance does not write it.
		instance.setURI(new File(dir, "built.xbrl").toURI());
		return instance;
	}

	private static List<String> facts(XBRLInstance instance) {
		List<String> r = new ArrayList<String>();
		for (Iterator<XBRLFact> it = instance.getInstanceRootNode().iterator(); it.hasNext();) {
			XBRLFact f = it.next();
			// Each fact becomes name=value@contextRef, with the value trimmed, so the order and
			// text can be compared as one string.
			r.add(f.getElementDefinition().getName() + "=" + f.getStringValue().trim() + "@" + f.getAttributeValue(new QName("contextRef")));
		}
		return r;
	}

	@Test
	public void instanceBuiltInCodeSavesLoadsAndValidates() throws Exception {
		build(container()).save();

		// A second container reads the saved file back, so the checks see what was written rather
		// than the objects in memory.
		DTSContainer dts = container();
		XBRLInstance loaded = (XBRLInstance) dts.load(new File(dir, "built.xbrl").toURI());
		assertEquals("[PartA=60@c1, PartB=40@c1]", facts(loaded).toString());
		XBRLContext c1 = loaded.getContextById("c1");
		assertEquals("E1", c1.getEntity().getIdentifier());
		XBRLValidationReport report = dts.validate();
		// When there are exceptions, the first message becomes the failure text, which shows why
		// validation failed.
		assertEquals(report.getExceptionsCount() == 0 ? "" : report.getExceptions().next().getMessage(), 0, report.getExceptionsCount());
		assertEquals(0, report.getInconsistenciesCount());
	}

	@Test
	public void factRemovedInCodeIsGoneAfterSave() throws Exception {
		build(container()).save();
		XBRLInstance loaded = (XBRLInstance) container().load(new File(dir, "built.xbrl").toURI());
		XBRLInstanceRootNode root = loaded.getInstanceRootNode();
		// The first fact in document order is PartA, so only PartB should remain after the save.
		root.remove(root.get(0));
		loaded.save();

		XBRLInstance again = (XBRLInstance) container().load(new File(dir, "built.xbrl").toURI());
		assertEquals("[PartB=40@c1]", facts(again).toString());
	}

	@Test
	public void savingWithoutALicenceIsRefusedAndWritesNothing() throws Exception {
		XBRLInstance instance = build(container());
		// Revoked after build() so that only the save step runs without a licence.
		TestLicence.revoke();
		try {
			instance.save();
			fail("saved without a licence");
		} catch (XBRLSerializationException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("File cannot be serialized due to problems with the license file"));
		}
		// The failed save either creates no file or leaves it empty.
		assertTrue(!new File(dir, "built.xbrl").exists() || new File(dir, "built.xbrl").length() == 0);
	}

	@Test
	public void fractionFactOfOneOverTwoIsOneHalf() throws Exception {
		DTSContainer dts = container();
		XBRLInstance instance = build(dts);
		XBRLFactNumeric partA = (XBRLFactNumeric) instance.getInstanceRootNode().get(0);
		// A fraction fact with numerator 1 and denominator 2; the value is compared as a decimal,
		// so 1/2 must read 0.5.
		XBRLFactNumeric half = new XBRLFactNumeric(instance.getInstanceRootNode(), partA.getContext(), (XBRLItem) dts.getConcept(new QName(T, "Total")),
				partA.getUnit(), Integer.valueOf(1), Integer.valueOf(2), false);
		assertEquals(0, new BigDecimal("0.5").compareTo(new BigDecimal(half.getNumericValue().getValue().toString())));
	}

	@Test
	public void valueBelowOneRoundsToItsPrecisionInSignificantDigits() throws Exception {
		DTSContainer dts = container();
		XBRLInstance instance = build(dts);
		XBRLFactNumeric partA = (XBRLFactNumeric) instance.getInstanceRootNode().get(0);
		// 0.123 with precision 2 in PRECISION mode keeps two significant digits, so round() gives
		// 0.12, which is what the assertion checks.
		XBRLFactNumeric small = new XBRLFactNumeric(instance.getInstanceRootNode(), partA.getContext(), (XBRLItem) dts.getConcept(new QName(T, "PartB")),
				partA.getUnit(), new BigDecimal("0.123"), 2, XBRLNumber.ExactitudeMode.PRECISION, null, false);
		assertEquals(0, new BigDecimal("0.12").compareTo(small.getNumericValue().round().getBigDecimal()));
	}
}
