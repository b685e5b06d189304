/*
 * Runs the Unit Type Registry processor after the core processor and checks what it reports for
 * monetary facts. validate builds a container with the sequence XBRL21Core,UTR plus any extra
 * properties, loads a resource from the classpath root and returns the validation report. describe
 * turns a report into one line per exception and per inconsistency, for use as assertion messages.
 * The utr-inconsistency property decides whether a fact whose unit breaks the registry shows up as
 * an inconsistency or as an exception.
 */
package com.elbeno.xbrl.om.utr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.utr.errors.UTRValidationException;
import com.elbeno.xbrl.om.utr.errors.UTRValidationInconsistency;
import com.rs.lic.TestLicence;

/**
 * Unit Type Registry check (UTR) run through processors-sequence, with the registry served from
 * the embedded utr.xml.
 */
public class UTRProcessorTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	static XBRLValidationReport validate(String name) throws Exception {
		// Uses an empty property set, so only the processors sequence is set.
		return validate(name, new Properties());
	}

	static XBRLValidationReport validate(String name, Properties props) throws Exception {
		// Overwrites any processors sequence already in props, and changes the caller's Properties
		// object.
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core,UTR");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		URI uri = UTRProcessorTest.class.getResource("/" + name).toURI();
		dts.load(uri);
		return dts.validate();
	}

	static String describe(XBRLValidationReport r) {
		// Lists exceptions first and then inconsistencies, each as its simple class name, a colon
		// and its message.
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
	public void monetaryFactsInEuroPass() throws Exception {
		XBRLValidationReport report = validate("f0/ok.xbrl");
		assertTrue(describe(report), report.isEmpty());
	}

	@Test
	public void monetaryFactInAPureUnitIsReported() throws Exception {
		XBRLValidationReport report = validate("utr/pure.xbrl");
		List<XBRLInconsistency> utr = new ArrayList<>();
		for (Iterator<XBRLInconsistency> i = report.getInconsistencies(); i.hasNext();) {
			XBRLInconsistency c = i.next();
			// Only UTR inconsistencies are counted, so other inconsistencies in the report do not
			// affect the count.
			if (c instanceof UTRValidationInconsistency)
				utr.add(c);
		}
		assertEquals(describe(report), 1, utr.size());
		String message = utr.get(0).getMessage();
		assertTrue(message, message.startsWith("The fact <t:PartA"));
		// The message embeds the unit's XML with newlines and three-space indentation, so this
		// check depends on that exact formatting.
		assertTrue(message, message.contains("id=\"u2\">\n   <xbrli:measure>xbrli:pure</xbrli:measure>\n</xbrli:unit>. The Units Registry requires"));
		assertTrue(message, message.contains("{http://www.xbrl.org/2003/iso4217}monetaryItemType"));
	}

	@Test
	public void utrInconsistencyOffReportsAnError() throws Exception {
		Properties props = new Properties();
		// Set to false, the same file gives one UTRValidationException and no UTR inconsistency.
		props.setProperty("http://www.reportingstandard.com/properties/utr-inconsistency", "false");
		XBRLValidationReport report = validate("utr/pure.xbrl", props);
		int utr = 0;
		for (Iterator<XBRLValidationException> i = report.getExceptions(); i.hasNext();) {
			if (i.next() instanceof UTRValidationException)
				utr++;
		}
		assertEquals(describe(report), 1, utr);
		for (Iterator<XBRLInconsistency> i = report.getInconsistencies(); i.hasNext();) {
			assertFalse(describe(report), i.next() instanceof UTRValidationInconsistency);
		}
	}
}
