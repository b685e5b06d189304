/*
 * Tests core validation through the public path: each validate call builds a fresh container with
 * the XBRL21Core processor, loads one class-path resource and returns its report. Some faults
 * surface as report entries, while others already fail load with a DTSDiscoveryException, so the
 * helper never returns for those. The cases cover a calculation mismatch and its message, rounding
 * tolerance, broken context and unit references, a summation arc to a non-numeric item and
 * duplicate totals.
 */
package com.elbeno.xbrl.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.Iterator;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyCalculationMismatch;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyCalculationSkipped;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSummationItemTargetNotNumeric;
import com.rs.lic.TestLicence;

/**
 * XBRL 2.1 validation (XBRL21Core) run as the library's users start it: processors-sequence,
 * newEmptyContainer, load, validate. The consistent F0 instance is in DTSContainerTest.
 */
public class XBRLCoreProcessorTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	/**
	 * Loads and validates in one step, and a load failure propagates to the caller.
	 */
	static XBRLValidationReport validate(String name) throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		URI uri = XBRLCoreProcessorTest.class.getResource("/" + name).toURI();
		dts.load(uri);
		return dts.validate();
	}

	@Test
	public void totalOffByTenIsACalculationInconsistency() throws Exception {
		XBRLValidationReport report = validate("f0/bad.xbrl");
		assertEquals(DTSContainerTest.describe(report), 0, report.getExceptionsCount());
		// The mismatch is an inconsistency, not an exception.
		assertEquals(DTSContainerTest.describe(report), 1, report.getInconsistenciesCount());
		XBRLInconsistency i = report.getInconsistencies().next();
		assertTrue(i.getClass().getName(), i instanceof XBRLInconsistencyCalculationMismatch);
		assertTrue(i.getMessage(), i.getMessage().contains("the total Total in Duration 2023-01-01 - 2023-12-31"));
		// Parts 60 + 40 = 100 against a reported total of 90, all with zero decimals, shown as
		// d(0).
		assertTrue(i.getMessage(), i.getMessage().contains("has the value 90 d(0), but the sum of its contributors is 100 d(0). Contributors: Part A[60 d(0)] + Part B[40 d(0)]"));
	}

	@Test
	public void totalWithinTheRoundingOfItsDecimalsIsConsistent() throws Exception {
		XBRLValidationReport report = validate("core/rounded.xbrl");
		// The report is empty, so a difference within the decimals' rounding is accepted.
		assertTrue(DTSContainerTest.describe(report), report.isEmpty());
	}

	@Test
	public void factWithAnUnknownContextIsReported() throws Exception {
		try {
			// An IDREF with no matching ID fails schema validation during load, so validate is
			// never reached.
			validate("core/nocontext.xbrl");
			fail("loading an instance whose fact names no context");
		} catch (DTSDiscoveryException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("line 12 of nocontext.xbrl: cvc-id.1: There is no ID/IDREF binding for IDREF 'c9'"));
		}
	}

	@Test
	public void factWhoseUnitRefNamesAContextFailsItsLoad() throws Exception {
		try {
			validate("core/unitcontext.xbrl");
			fail("loading an instance whose fact's unitRef names a context");
		} catch (DTSDiscoveryException e) {
			// A unitRef pointing at a context is rejected at load as not a unit.
			assertTrue(e.getMessage(), e.getMessage().contains("the reference c1 points to Element xbrli:xbrl, context c1, which is not a unit"));
		}
	}

	@Test
	public void summationArcToAStringItemIsAnError() throws Exception {
		// A schema alone is loaded, and the calculation arc to a string item is reported at
		// validation.
		XBRLValidationReport report = validate("core/s.xsd");
		assertEquals(DTSContainerTest.describe(report), 1, report.getExceptionsCount());
		XBRLValidationException e = report.getExceptions().next();
		assertTrue(e.getClass().getName(), e instanceof XBRLValidationExceptionSummationItemTargetNotNumeric);
		// The message locates the arc by file and XPath.
		assertTrue(e.getMessage(), e.getMessage().contains("relationship in file s-cal.xml at XPath /link:linkbase/link:calculationLink/link:calculationArc is Item s:Note, which is not numeric"));
	}

	@Test
	public void duplicatedTotalsSkipTheCalculation() throws Exception {
		XBRLValidationReport report = validate("duplicates/dup.xbrl");
		// By default the duplicated totals make the calculation be skipped without any report
		// entry.
		assertTrue(DTSContainerTest.describe(report), report.isEmpty());

		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		// This property turns each skipped calculation into a reported inconsistency.
		props.setProperty("http://www.reportingstandard.com/properties/duplicate-is-inconsistency", "true");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(XBRLCoreProcessorTest.class.getResource("/duplicates/dup.xbrl").toURI());
		report = dts.validate();
		// one for each of the two Total facts
		assertEquals(DTSContainerTest.describe(report), 2, report.getInconsistenciesCount());
		for (Iterator<XBRLInconsistency> i = report.getInconsistencies(); i.hasNext();) {
			XBRLInconsistency c = i.next();
			assertTrue(c.getClass().getName(), c instanceof XBRLInconsistencyCalculationSkipped);
			// Each entry names the total whose calculation was skipped.
			assertTrue(c.getMessage(), c.getMessage().contains("for the total Total was skipped"));
		}
	}
}
