/*
 * Builds a container whose processors sequence adds AppPropsProcessor after XBRL21Core, then loads
 * a taxonomy and validates it. It then fetches that processor by its name to read the application
 * properties the taxonomy holds. load() fixes the order the tests use: the processor is asked only
 * after validate() has run the whole sequence. getProcessor's result is cast to the concrete
 * processor type to reach getProperty.
 */
package com.elbeno.xbrl.om.approps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.rs.lic.TestLicence;

/** AppPropsProcessor, started by its name in processors-sequence, answers the application properties a taxonomy holds. */
public class XBRLAppPropsProcessorTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	private static XBRLAppPropsProcessor load(String resource) throws Exception {
		Properties props = new Properties();
		props.setProperty(DTSContainer.PROP_PROCESSORS_SEQUENCE, "XBRL21Core,AppPropsProcessor");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(XBRLAppPropsProcessorTest.class.getResource(resource).toURI());
		// The report is discarded; validate() is called for the processors it runs, not for its
		// findings.
		dts.validate();
		return (XBRLAppPropsProcessor) dts.getProcessor(XBRLAppPropsProcessor.PROCESSORNAME);
	}

	@Test
	public void propertiesOfTheTaxonomyAreAnswered() throws Exception {
		XBRLAppPropsProcessor p = load("/approps/ap.xsd");
		assertEquals("report-{date}.xbrl", p.getProperty(XBRLAppPropsProperties.InstanceFileNamePattern));
		// The two-argument form gives the stored value when the key exists and the default only
		// when it does not.
		assertEquals("http://www.xbrl.org/2003/role/link", p.getProperty(XBRLAppPropsProperties.ActiveRolAfterNewInstance, "none"));
		// Keys may also be passed as plain strings, and an unknown one falls back to the default.
		assertEquals("none", p.getProperty("NoSuchKey", "none"));
	}

	@Test
	public void taxonomyWithoutPropertiesAnswersNothing() throws Exception {
		XBRLAppPropsProcessor p = load("/f0/t.xsd");
		// With no properties in the taxonomy, the one-argument form answers null and the
		// two-argument form answers its default.
		assertNull(p.getProperty(XBRLAppPropsProperties.InstanceFileNamePattern));
		assertEquals("default", p.getProperty(XBRLAppPropsProperties.InstanceFileNamePattern, "default"));
	}
}
