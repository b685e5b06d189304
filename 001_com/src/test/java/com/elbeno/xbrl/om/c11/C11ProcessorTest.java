/*
 * Runs Calculations 1.1 checks on small instances and compares the inconsistencies reported under
 * the two rounding modes. validate() builds a container with the sequence XBRL21Core,
 * XBRLDimensions, oim, calc11, switches calc11 on with the chosen rounding mode, loads a classpath
 * resource and returns the report. describe() flattens every finding into one line of class name
 * and message, which becomes the failure text of the assertions. Each value is treated as an
 * interval: under rounding a value given to d decimals spans half a unit either way, under
 * truncation it spans up to one unit further from zero. A total passes when its interval meets the
 * sum of its contributors' intervals.
 */
package com.elbeno.xbrl.om.c11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Iterator;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.c11.errors.C11calc11eInconsistentCalculationUsingRounding;
import com.elbeno.xbrl.om.c11.errors.C11calc11eInconsistentCalculationUsingTruncation;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.TestLicence;

/**
 * Calculations 1.1 (calc11) run through processors-sequence, after XBRL21Core, XBRLDimensions and
 * oim as its users list them.
 */
public class C11ProcessorTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21", "XDT");
	}

	static XBRLValidationReport validate(String name, String roundingMode) throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core,XBRLDimensions,oim,calc11");
		// the user's choices: Calculations 1.1 replaces the XBRL 2.1 check, with this rounding mode
		props.setProperty("http://www.reportingstandard.com/properties/c11-enabled", "true");
		// The tests pass either "round-to-nearest" or "truncation"; the chosen mode picks which
		// inconsistency class is reported.
		props.setProperty("http://www.reportingstandard.com/properties/c11-rounding-mode", roundingMode);
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		// name carries its own folder, so the same helper reaches both f0 and calc11 resources.
		URI uri = C11ProcessorTest.class.getResource("/" + name).toURI();
		dts.load(uri);
		return dts.validate();
	}

	static String describe(XBRLValidationReport r) {
		StringBuilder sb = new StringBuilder();
		// Exceptions are listed before inconsistencies; an empty report gives an empty string.
		for (Iterator<XBRLValidationException> i = r.getExceptions(); i.hasNext();) {
			XBRLValidationException e = i.next();
			sb.append(e.getClass().getSimpleName()).append(": ").append(e.getMessage()).append('\n');
		}
		for (Iterator<XBRLInconsistency> i = r.getInconsistencies(); i.hasNext();) {
			XBRLInconsistency e = i.next();
			sb.append(e.getClass().getSimpleName()).append(": ").append(e.getMessage()).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void totalOffByTenIsInconsistentUnderCalc11() throws Exception {
		XBRLValidationReport report = validate("f0/bad.xbrl", "round-to-nearest");
		// No exceptions are expected, so the calculation mismatch must show up only as an
		// inconsistency.
		assertEquals(describe(report), 0, report.getExceptionsCount());
		assertEquals(describe(report), 1, report.getInconsistenciesCount());
		XBRLInconsistency i = report.getInconsistencies().next();
		assertTrue(describe(report), i instanceof C11calc11eInconsistentCalculationUsingRounding);
		// Worked case: Total 90 to 0 decimals is [89.5, 90.5]; 60 and 40 give [59.5, 60.5] +
		// [39.5, 40.5] = [99.0, 101.0], and the two intervals do not meet.
		assertTrue(i.getMessage(), i.getMessage().contains("the total Total in context c1 has the value [89.5, 90.5], but the sum of its contributors is [99.0, 101.0]. Contributors: Part A[59.5, 60.5] + Part B[39.5, 40.5]"));
	}

	/** 48 + 49 = 97 against a total of 100 given to the tens: [96, 98] meets [95, 105], [97, 99) misses [100, 110). */
	@Test
	public void roundingWithinDecimalsPassesWhereTruncationDoesNot() throws Exception {
		XBRLValidationReport report = validate("calc11/rounded.xbrl", "round-to-nearest");
		assertTrue(describe(report), report.isEmpty());
		// Same instance and settings, only the mode changes, so the pass above and the failure
		// here come from the mode alone.
		report = validate("calc11/rounded.xbrl", "truncation");
		assertEquals(describe(report), 1, report.getInconsistenciesCount());
		XBRLInconsistency i = report.getInconsistencies().next();
		assertTrue(describe(report), i instanceof C11calc11eInconsistentCalculationUsingTruncation);
		assertTrue(i.getMessage(), i.getMessage().contains("the total Total in context c1 has the value [100, 110), but the sum of its contributors is [97, 99)"));
	}

	/** The same total in a network of the Calculations 1.1 arcrole, declared by the taxonomy. */
	@Test
	public void calc11ArcroleNetworkIsChecked() throws Exception {
		XBRLValidationReport report = validate("calc11/bad.xbrl", "round-to-nearest");
		assertEquals(describe(report), 0, report.getExceptionsCount());
		assertEquals(describe(report), 1, report.getInconsistenciesCount());
		XBRLInconsistency i = report.getInconsistencies().next();
		assertTrue(describe(report), i instanceof C11calc11eInconsistentCalculationUsingRounding);
		// Concepts appear here with their c: prefix, while the f0 network above reports them by
		// their labels.
		assertTrue(i.getMessage(), i.getMessage().contains("the total c:Total in context c1 has the value [89.5, 90.5], but the sum of its contributors is [99.0, 101.0]. Contributors: c:PartA[59.5, 60.5] + c:PartB[39.5, 40.5]"));
	}

	/** A total truncated to 0 stands for (-1, 1), so -3 + 2, that is (-4, -3] + [2, 3) = (-2, 0), meets it. */
	@Test
	public void zeroTotalUnderTruncationMeetsNegativeSum() throws Exception {
		XBRLValidationReport report = validate("calc11/zero.xbrl", "truncation");
		assertTrue(describe(report), report.isEmpty());
	}
}
