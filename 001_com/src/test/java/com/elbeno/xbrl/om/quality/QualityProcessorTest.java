/*
 * Runs the taxonomy quality checks with CHTQ as the only processor in the sequence, and compares
 * the inconsistency messages for prepared taxonomies. inconsistencies() fixes the sequence in the
 * given properties, loads a classpath entry point, validates, and requires that no exceptions
 * occur. It then returns the inconsistency messages in report order. Extra properties, such as
 * turning off a rule by its key, are passed in through the same Properties object.
 */
package com.elbeno.xbrl.om.quality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.rs.lic.TestLicence;

/**
 * Taxonomy quality checks, run as the FRTA launcher does: processors-sequence CHTQ alone, the
 * rule libraries found through the classpath manifest. chtq/clean is the F0 taxonomy with
 * attributeFormDefault; chtq/bad drops the label of t:PartB and gives it the id x_PartB.
 */
public class QualityProcessorTest {

	/**
	 * Property key for the processors sequence.
	 */
	static final String PS = "http://www.reportingstandard.com/properties/processors-sequence";

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21", "TX");
	}

	static List<String> inconsistencies(String name, Properties props) throws Exception {
		// Setting the sequence overwrites any value the caller put there, so callers only add rule
		// settings.
		props.setProperty(PS, "CHTQ");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(QualityProcessorTest.class.getResource("/chtq/" + name).toURI());
		XBRLValidationReport r = dts.validate();
		// Quality findings must arrive as inconsistencies; any exception fails the test.
		assertEquals(0, r.getExceptionsCount());
		List<String> l = new ArrayList<String>();
		for (Iterator<XBRLInconsistency> it = r.getInconsistencies(); it.hasNext();)
			l.add(it.next().getMessage());
		return l;
	}

	@Test
	public void cleanTaxonomyPasses() throws Exception {
		// An empty ArrayList is used so the whole list prints in the failure if the clean taxonomy
		// reports anything.
		assertEquals(new ArrayList<String>(), inconsistencies("clean/t.xsd", new Properties()));
	}

	@Test
	public void conceptWithoutStandardLabelAndWithAnotherIdIsReported() throws Exception {
		List<String> l = inconsistencies("bad/t.xsd", new Properties());
		assertEquals(l.toString(), 2, l.size());
		// Messages start with a space and the rule family, so contains() has to match the exact
		// full text.
		assertTrue(l.toString(), l.contains(" QC FRTA - rule 2.1.10 - Concept t:PartB MUST have a label with the standard label role."));
		// The 2.1.5 message is looked for in either of the two places, because the order of the
		// two findings is not fixed.
		assertTrue(l.toString(), l.get(0).contains("rule 2.1.5 - Concept t:PartB MUST have an \"id\" attribute whose value is t_PartB")
				|| l.get(1).contains("rule 2.1.5 - Concept t:PartB MUST have an \"id\" attribute whose value is t_PartB"));
	}

	@Test
	public void ruleSwitchedOffByItsPropertyDoesNotRun() throws Exception {
		Properties props = new Properties();
		// The switch key comes from the processor for rule 2.1.10; setting it to false leaves only
		// the 2.1.5 finding.
		props.setProperty(QualityProcessor.getPropertyKey("2.1.10"), "false");
		List<String> l = inconsistencies("bad/t.xsd", props);
		assertEquals(l.toString(), 1, l.size());
		assertTrue(l.get(0), l.get(0).contains("rule 2.1.5"));
	}

	@Test
	public void sameStandardLabelAndPeriodStartLabelOfADurationConceptAreReported() throws Exception {
		// chtq/rs: t:PartA and t:PartB share the label "Part", t:Total has a period start label
		List<String> l = inconsistencies("rs/t.xsd", new Properties());
		// Two concepts with the same standard label give one 6.2.1 message that names both.
		assertTrue(l.toString(), l.contains(" QC RSTQ - rule 6.2.1 - 2 concepts t:PartA and t:PartB have the same standard label and must have distinct verbose labels."));
		assertTrue(l.toString(), l.contains(" QC RSTQ - rule 6.3.1 - The duration concept t:Total has a label with the period start or period end role http://www.xbrl.org/2003/role/periodStartLabel."));
	}

	@Test
	public void summationItemCycleIsCheckedToItsEnd() throws Exception {
		// chtq/cycle: t:Total -> t:PartA -> t:Total and t:PartB -> t:PartA, so t:PartA has two totals
		List<String> l = inconsistencies("cycle/t.xsd", new Properties());
		// The cycle must not produce a 7.1.1 finding.
		assertFalse(l.toString(), l.toString().contains("rule 7.1.1"));
	}

	@Test
	public void dtsWhoseRootIsAnInstanceIsNotChecked() throws Exception {
		// When the entry point is an instance, no quality check runs, so the list is empty.
		assertEquals(new ArrayList<String>(), inconsistencies("bad/i.xbrl", new Properties()));
	}
}
