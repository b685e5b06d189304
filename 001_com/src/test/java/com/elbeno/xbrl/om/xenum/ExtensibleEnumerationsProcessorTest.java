/*
 * Checks the Extensible Enumerations 1.0 processor on the resources under /xenum. validate loads
 * one resource into a container whose sequence runs the core, dimensions and enumeration
 * processors, and returns the report. single asserts there is exactly one exception and returns
 * it, so each failure test also proves that nothing else was reported.
 */
package com.elbeno.xbrl.om.xenum;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.TestLicence;

/**
 * Extensible enumerations 1.0: e:Colour is an enum:enumerationItemType whose domain
 * e:ColourDom has the members e:Red and e:Green (domain-member arcs in the standard link role);
 * nolink.xsd declares n:Shade without enum:linkrole.
 */
public class ExtensibleEnumerationsProcessorTest {

	static final String PS = "http://www.reportingstandard.com/properties/processors-sequence";

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21", "XDT");
	}

	static XBRLValidationReport validate(String name) throws Exception {
		Properties props = new Properties();
		// The enumeration processor runs after XBRLDimensions; the XDT feature is granted because
		// that processor is in the sequence.
		props.setProperty(PS, "XBRL21Core,XBRLDimensions,ExtensibleEnumerations");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(ExtensibleEnumerationsProcessorTest.class.getResource("/xenum/" + name).toURI());
		return dts.validate();
	}

	static XBRLValidationException single(XBRLValidationReport r) {
		// Fails unless the report holds exactly one exception.
		assertEquals(1, r.getExceptionsCount());
		return r.getExceptions().next();
	}

	@Test
	public void valueInsideTheDomainPasses() throws Exception {
		assertEquals(0, validate("ok.xbrl").getExceptionsCount());
	}

	@Test
	public void valueOutsideTheDomainIsReported() throws Exception {
		XBRLValidationException e = single(validate("outside.xbrl"));
		// A bad fact value is reported in the enumieNS namespace, while the bad concept definition
		// in the next test is reported in enumteNS.
		assertEquals(new QName(ExtensibleEnumerationsProcessor.enumieNS, "InvalidFactValue"), e.getQNameError());
		assertEquals("The value e:Blue of the enumeration fact is not an allowed member of the domain e:ColourDom.", e.getMessage());
	}

	@Test
	public void conceptWithoutLinkroleIsReported() throws Exception {
		// The schema is loaded on its own, so the only error comes from the concept definition.
		XBRLValidationException e = single(validate("nolink.xsd"));
		assertEquals(new QName(ExtensibleEnumerationsProcessor.enumteNS, "MissingLinkRoleError"), e.getQNameError());
		assertEquals("The enumeration concept n:Shade has no enum:linkrole attribute.", e.getMessage());
	}
}
