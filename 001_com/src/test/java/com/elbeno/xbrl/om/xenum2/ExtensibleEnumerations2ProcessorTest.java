/*
 * Checks the Extensible Enumerations 2.0 processor, for both single values and value sets, on the
 * resources under /xenum2. validate loads one resource into a container whose sequence runs the
 * core, dimensions and enumeration 2.0 processors. single asserts there is exactly one exception
 * and returns it, and each test then checks its QName code in enum2ieNS and its exact message.
 */
package com.elbeno.xbrl.om.xenum2;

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
 * Extensible enumerations 2.0: e:Colour (enum2:enumerationItemType) and e:Colours
 * (enum2:enumerationSetItemType) have the domain e:ColourDom with the members e:Red and e:Green;
 * facts give expanded names such as http://example.com/e#Red.
 */
public class ExtensibleEnumerations2ProcessorTest {

	static final String PS = "http://www.reportingstandard.com/properties/processors-sequence";

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21", "XDT");
	}

	static XBRLValidationReport validate(String name) throws Exception {
		Properties props = new Properties();
		// The enumeration 2.0 processor runs after XBRLDimensions; the XDT feature is granted
		// because that processor is in the sequence.
		props.setProperty(PS, "XBRL21Core,XBRLDimensions,ExtensibleEnumerations2");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(ExtensibleEnumerations2ProcessorTest.class.getResource("/xenum2/" + name).toURI());
		return dts.validate();
	}

	static XBRLValidationException single(XBRLValidationReport r) {
		assertEquals(1, r.getExceptionsCount());
		return r.getExceptions().next();
	}

	@Test
	public void valuesInsideTheDomainPass() throws Exception {
		// A single value and a set of values both pass when every value is a member of the domain.
		assertEquals(0, validate("ok.xbrl").getExceptionsCount());
		assertEquals(0, validate("set-ok.xbrl").getExceptionsCount());
	}

	@Test
	public void valueOutsideTheDomainIsReported() throws Exception {
		XBRLValidationException e = single(validate("outside.xbrl"));
		assertEquals(new QName(ExtensibleEnumerations2Processor.enum2ieNS, "InvalidEnumerationValue"), e.getQNameError());
		// The message gives the value by its local name, Blue, while the domain keeps its prefix.
		assertEquals("The enumeration has the value Blue, which is not an allowed member of the domain e:ColourDom.", e.getMessage());
	}

	@Test
	public void repeatedSetValueIsReported() throws Exception {
		XBRLValidationException e = single(validate("set-repeated.xbrl"));
		assertEquals(new QName(ExtensibleEnumerations2Processor.enum2ieNS, "RepeatedEnumerationSetValue"), e.getQNameError());
		// Naming Red twice in one set gives a single RepeatedEnumerationSetValue error.
		assertEquals("The enumeration set repeats the values Red of the domain e:ColourDom.", e.getMessage());
	}

	@Test
	public void setValuesOutOfOrderAreReported() throws Exception {
		XBRLValidationException e = single(validate("set-order.xbrl"));
		assertEquals(new QName(ExtensibleEnumerations2Processor.enum2ieNS, "InvalidEnumerationSetOrder"), e.getQNameError());
		// Values in the wrong order give a single InvalidEnumerationSetOrder error that names the
		// pair found, Red then Green.
		assertEquals("The values of the enumeration set are not in the required order: Red and Green", e.getMessage());
	}
}
