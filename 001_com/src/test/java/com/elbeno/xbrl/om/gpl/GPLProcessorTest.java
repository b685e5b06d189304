/*
 * Checks generic preferred-label validation. Each test loads one presentation linkbase from the
 * /gpl folder as its entry point, runs the given processors sequence, and inspects the single
 * reported error by its error QName and message. validate() builds a fresh container per run.
 * single() requires exactly one exception and returns it. The checks run only when GPLabels is in
 * the sequence: the missing-label linkbase passes under XBRL21Core alone.
 */
package com.elbeno.xbrl.om.gpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.TestLicence;

/**
 * Generic preferred label. gpl/t.xsd has standard labels for Total, PartA, PartB (none for
 * Misc), one terse label for PartA and two for PartB; each presentation linkbase is the entry point
 * of one case and puts gpl:preferredLabel on its arc.
 */
public class GPLProcessorTest {

	static final String PS = "http://www.reportingstandard.com/properties/processors-sequence";
	/**
	 * Error namespace; each expected error QName pairs it with a local name such as
	 * missingPreferredLabel.
	 */
	static final String GPLE = "http://xbrl.org/2013/preferred-label/error";

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	static XBRLValidationReport validate(String name, String sequence) throws Exception {
		Properties props = new Properties();
		props.setProperty(PS, sequence);
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(GPLProcessorTest.class.getResource("/gpl/" + name).toURI());
		return dts.validate();
	}

	static XBRLValidationException single(XBRLValidationReport r) {
		// Checking the count first makes an empty report fail on the count instead of on next().
		assertEquals(1, r.getExceptionsCount());
		return r.getExceptions().next();
	}

	@Test
	public void preferredLabelThatTheTargetHasPasses() throws Exception {
		assertEquals(0, validate("ok.xml", "XBRL21Core,GPLabels").getExceptionsCount());
	}

	@Test
	public void targetWithoutALabelOfThePreferredRoleIsReported() throws Exception {
		XBRLValidationException e = single(validate("missing.xml", "XBRL21Core,GPLabels"));
		// Total has no terse label, since only PartA and PartB have one, so the terse role on its
		// arc is missing.
		assertEquals(new QName(GPLE, "missingPreferredLabel"), e.getQNameError());
		assertTrue(e.getMessage(), e.getMessage().startsWith("The concept name="));
		assertTrue(e.getMessage(), e.getMessage().contains("Total"));
		assertTrue(e.getMessage(), e.getMessage().endsWith("has no label with the preferred label role http://www.xbrl.org/2003/role/terseLabel."));
	}

	@Test
	public void targetWithTwoLabelsOfThePreferredRoleIsReported() throws Exception {
		// PartB has two terse labels, so the preferred role is ambiguous and reported as a
		// duplicate.
		XBRLValidationException e = single(validate("duplicate.xml", "XBRL21Core,GPLabels"));
		assertEquals(new QName(GPLE, "duplicatePreferredLabel"), e.getQNameError());
		assertTrue(e.getMessage(), e.getMessage().startsWith("The concept name="));
		assertTrue(e.getMessage(), e.getMessage().contains("PartB"));
		assertTrue(e.getMessage(), e.getMessage().endsWith("has more than one generic label with the role http://www.xbrl.org/2003/role/terseLabel."));
	}

	@Test
	public void undeclaredRoleIsCheckedAsTheStandardLabel() throws Exception {
		// The arc's role is not declared, so the check falls back to the standard label role,
		// which Misc lacks.
		XBRLValidationException e = single(validate("unknown.xml", "XBRL21Core,GPLabels"));
		assertEquals(new QName(GPLE, "missingPreferredLabel"), e.getQNameError());
		assertTrue(e.getMessage(), e.getMessage().contains("Misc"));
		assertTrue(e.getMessage(), e.getMessage().endsWith("has no label with the preferred label role http://www.xbrl.org/2003/role/label."));
	}

	@Test
	public void withoutGPLabelsInTheSequenceNothingIsChecked() throws Exception {
		// The same linkbase that fails above gives no exceptions when GPLabels is not run.
		assertEquals(0, validate("missing.xml", "XBRL21Core").getExceptionsCount());
	}
}
