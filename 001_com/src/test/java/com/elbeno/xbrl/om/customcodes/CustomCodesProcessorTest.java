/*
 * Validates an instance with a sequence that places RSCustomCodes right after XBRL21Core and
 * before XBRLDimensions and XBRLFormula. The tests then read the results of the va_sum assertion.
 * The same failing assertion is checked twice: once in a taxonomy that links it to an error code,
 * and once in a plain one that does not. validate() takes the sequence as an argument, and each
 * call gets a fresh container.
 */
package com.elbeno.xbrl.om.customcodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.rs.lic.TestLicence;

/** RSCustomCodes, started by its name in processors-sequence, gives assertion results the error code linked to the assertion. */
public class CustomCodesProcessorTest {

	@BeforeClass
	public static void licensed() {
		// FP is granted besides the dimension feature because XBRLFormula is in every sequence
		// used here.
		TestLicence.grant("API", "XBRL21", "XDT", "FP");
	}

	private static XBRLValidationReport validate(String resource, String sequence) throws Exception {
		Properties props = new Properties();
		props.setProperty(DTSContainer.PROP_PROCESSORS_SEQUENCE, sequence);
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(CustomCodesProcessorTest.class.getResource(resource).toURI());
		return dts.validate();
	}

	@Test
	public void unsatisfiedAssertionCarriesItsCustomCode() throws Exception {
		XBRLValidationReport report = validate("/customcodes/cc-bad.xbrl", "XBRL21Core,RSCustomCodes,XBRLDimensions,XBRLFormula");
		// Exactly one unsatisfied evaluation, so results[0] below is that evaluation.
		assertEquals(1, report.getCountAssertionsNotSatisfied("va_sum"));
		XBRLAssertionResult[] results = report.getAssertionResult("va_sum");
		assertEquals(1, results.length);
		// The code comes from the link between the assertion and its error code in the taxonomy.
		assertEquals("E001", results[0].getCustomCode());
	}

	@Test
	public void taxonomyWithoutCustomCodesGivesNoCode() throws Exception {
		XBRLValidationReport report = validate("/customcodes/plain-bad.xbrl", "XBRL21Core,RSCustomCodes,XBRLDimensions,XBRLFormula");
		assertEquals(1, report.getCountAssertionsNotSatisfied("va_sum"));
		// Without such a link the same unsatisfied result carries null, not an empty code.
		assertNull(report.getAssertionResult("va_sum")[0].getCustomCode());
	}
}
