/*
 * Checks dimensional validation on the small dimensional taxonomy under /xdt, along with the
 * dimension API. load builds a container that runs the core and dimensions processors and loads a
 * resource without validating it. errors validates and collects the exceptions, checking that the
 * iterator and the count agree. Most tests assert the QName error code of each exception, and some
 * also check the message. One test narrows the licence and restores it in a finally block.
 */
package com.elbeno.xbrl.om.xdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.xdt.errors.XDTValidationException;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.rs.lic.TestLicence;

/**
 * Dimensional validation: d.xsd has a closed hypercube d:Table on the segment of d:Sales with
 * the explicit dimension d:RegionDim (domain d:AllRegions: d:North, d:South; default d:AllRegions)
 * and the typed dimension d:CodeDim (d:Code).
 */
public class XDTProcessorTest {

	/**
	 * Key of the property that sets which processors validate runs, and in what order.
	 */
	static final String PS = "http://www.reportingstandard.com/properties/processors-sequence";
	/**
	 * Namespace of the d: concepts in the test taxonomy.
	 */
	static final String D = "http://example.com/d";

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21", "XDT");
	}

	/**
	 * Returns the loaded container without validating it, so dimensionAPIThroughCreate can use the
	 * dimension API on it directly.
	 */
	static DTSContainer load(String name) throws Exception {
		Properties props = new Properties();
		props.setProperty(PS, "XBRL21Core,XBRLDimensions");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(XDTProcessorTest.class.getResource("/xdt/" + name).toURI());
		return dts;
	}

	static List<XBRLValidationException> errors(String name) throws Exception {
		XBRLValidationReport r = load(name).validate();
		List<XBRLValidationException> l = new ArrayList<XBRLValidationException>();
		for (Iterator<XBRLValidationException> it = r.getExceptions(); it.hasNext();)
			l.add(it.next());
		// Fails if the exception iterator and getExceptionsCount disagree.
		assertEquals(l.size(), r.getExceptionsCount());
		return l;
	}

	@Test
	public void factWithAMemberOfTheDomainIsValid() throws Exception {
		assertEquals(0, errors("ok.xbrl").size());
	}

	@Test
	public void memberOutsideTheDomainIsReported() throws Exception {
		List<XBRLValidationException> l = errors("outside.xbrl");
		assertEquals(1, l.size());
		XBRLValidationException e = l.get(0);
		// The error is identified by its QName in the XBRLDIE namespace, and the message names the
		// primary item and the member that is not allowed.
		assertEquals(new QName(XDTValidationException.XBRLDIE, "PrimaryItemDimensionallyInvalidError"), e.getQNameError());
		assertTrue(e.getMessage(), e.getMessage().contains("{http://example.com/d}Sales"));
		assertTrue(e.getMessage(), e.getMessage().contains("the value {http://example.com/d}East is not a usable member of its domain"));
	}

	@Test
	public void defaultMemberNamedInTheContextIsReported() throws Exception {
		List<XBRLValidationException> l = errors("default.xbrl");
		// At least one error must be reported, and every error reported must be
		// DefaultValueUsedInInstanceError.
		assertTrue(l.size() > 0);
		for (XBRLValidationException e : l) {
			assertEquals(new QName(XDTValidationException.XBRLDIE, "DefaultValueUsedInInstanceError"), e.getQNameError());
			assertTrue(e.getMessage(), e.getMessage().contains("The dimension d:RegionDim has its default member d:AllRegions reported explicitly"));
		}
	}

	@Test
	public void missingExplicitMemberTakesTheDefault() throws Exception {
		// A context with no RegionDim member takes the default AllRegions, which is valid, so no
		// error is reported.
		assertEquals(0, errors("implicit.xbrl").size());
	}

	@Test
	public void typedMemberOfAnotherElementIsReported() throws Exception {
		List<XBRLValidationException> l = errors("typed-content.xbrl");
		assertTrue(l.size() > 0);
		for (XBRLValidationException e : l)
			assertEquals(new QName(XDTValidationException.XBRLDIE, "IllegalTypedDimensionContentError"), e.getQNameError());
	}

	/** cycle.xsd: the domain members d:North, d:South and d:East form the directed cycle North-South-East-North. */
	@Test
	public void directedCycleOfThreeDomainMembersIsReported() throws Exception {
		List<QName> codes = new ArrayList<QName>();
		// Other errors may be reported too; the test only requires the cycle error among the
		// codes.
		for (XBRLValidationException e : errors("cycle.xsd"))
			codes.add(e.getQNameError());
		assertTrue(codes.toString(), codes.contains(new QName("http://xbrl.org/2005/xbrldt/errors", "DRSDirectedCycleError")));
	}

	@Test
	public void dimensionAPIThroughCreate() throws Exception {
		DTSContainer dts = load("ok.xbrl");
		// create builds the dimensions processor for a container that was loaded but not
		// validated.
		XDTProcessor xdt = XDTProcessor.create(dts);
		XDTDimension region = xdt.getDimension(new QName(D, "RegionDim"));
		assertEquals(new QName(D, "AllRegions"), region.getDefault());
		// The typed dimension CodeDim reports dimension type 2.
		assertEquals(2, xdt.getDimension(new QName(D, "CodeDim")).getDimensionType());
		assertNotNull(xdt.getHypercube(new QName(D, "Table")));
		assertNotNull(xdt.getPrimaryItem(new QName(D, "Sales")));
		// The root URI of the loaded container maps, in its cache, to the instance, and c1 is one
		// of its contexts.
		XBRLContext c = ((XBRLInstance) dts.cacheGet(dts.getRootURI())).getContextById("c1");
		assertEquals(new QName(D, "North"), XDTProcessor.getExplicitDimensionValue(c, new QName(D, "RegionDim")));
		// The typed member's content is compared as trimmed text.
		assertEquals("A", XDTProcessor.getTypedDimensionValue(c, new QName(D, "CodeDim")).getStringValue().trim());
	}

	@Test
	public void withoutTheXDTFeatureTheProcessorIsNotCreated() throws Exception {
		// Grants the features without XDT for this test only; the finally block grants the full
		// set again.
		TestLicence.grant("API", "XBRL21");
		try {
			load("ok.xbrl").validate();
			fail("validated without the XDT feature");
		} catch (XBRLInitializationException e) {
			// expected: licence check in force
		} finally {
			licensed();
		}
	}
}
