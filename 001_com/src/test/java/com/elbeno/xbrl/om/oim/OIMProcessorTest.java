/*
 * Checks that the oim processor, run after XBRL21Core and XBRLDimensions, reports the parts of an
 * XML instance that the Open Information Model cannot express. validate() loads a classpath
 * instance into a new container with that sequence and returns the report. describe() flattens the
 * report's exceptions and inconsistencies into lines of class name and message. The tests then
 * check that a plain instance passes and that a tuple and a fraction each give exactly one
 * problem.
 */
package com.elbeno.xbrl.om.oim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Iterator;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.TestLicence;

/**
 * OIM compatibility (oim) run through processors-sequence after XBRL21Core and XBRLDimensions.
 */
public class OIMProcessorTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21", "XDT");
	}

	static XBRLValidationReport validate(String name) throws Exception {
		Properties props = new Properties();
		// Dimensions come before oim, so the OIM checks run after the dimensional ones on the same
		// DTS.
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core,XBRLDimensions,oim");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		URI uri = OIMProcessorTest.class.getResource("/" + name).toURI();
		dts.load(uri);
		return dts.validate();
	}

	/**
	 * Exceptions come first, then inconsistencies, each as SimpleClassName: message on its own
	 * line; the string is both the failure text and what is checked.
	 */
	static String describe(XBRLValidationReport r) {
		StringBuilder sb = new StringBuilder();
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
	public void plainInstancePasses() throws Exception {
		XBRLValidationReport report = validate("oim/plain.xbrl");
		assertTrue(describe(report), report.isEmpty());
	}

	@Test
	public void tupleIsReported() throws Exception {
		XBRLValidationReport report = validate("oim/tuple.xbrl");
		// Exceptions and inconsistencies are counted together, because the test does not fix which
		// list the problem lands in.
		assertEquals(describe(report), 1, report.getInconsistenciesCount() + report.getExceptionsCount());
		String message = describe(report);
		// The class name prefix pins the kind of problem, and the text names the tuple and its
		// path in the document.
		assertTrue(message, message.startsWith("OIMxbrlxeUnsupportedTuple: OIM-XML : unsupportedTuple - The report has the tuple Tuple o:Group defined at /xbrli:xbrl/o:Group"));
	}

	@Test
	public void fractionIsReported() throws Exception {
		XBRLValidationReport report = validate("oim/fraction.xbrl");
		assertEquals(describe(report), 1, report.getInconsistenciesCount() + report.getExceptionsCount());
		String message = describe(report);
		assertTrue(message, message.startsWith("OIMxbrlxeUnsupportedFraction: OIM-XML : unsupportedFraction - The fact Numeric fact o:Ratio has a fraction value"));
	}
}
