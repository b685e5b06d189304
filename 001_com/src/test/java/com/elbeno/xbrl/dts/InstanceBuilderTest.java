/*
 * Loads small instances built on the F0 taxonomy and lets InstanceBuilder add facts for every
 * concept. With nil turned off and number 7, each of the three concepts gets exactly one fact in
 * context d2023. With the defaults, the three facts are blank. An instance without an instant
 * context is rejected with a fixed message.
 */
package com.elbeno.xbrl.dts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.rs.lic.TestLicence;

/**
 * Sample facts for every concept of the F0 taxonomy.
 */
public class InstanceBuilderTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	static XBRLInstance load(String path) throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		return (XBRLInstance) dts.load(InstanceBuilderTest.class.getResource(path).toURI());
	}

	@Test
	public void oneFactPerConceptInTheLatestDuration() throws Exception {
		XBRLInstance instance = load("/explorers/builder.xbrl");
		InstanceBuilder builder = new InstanceBuilder();
		builder.setNill(false);
		builder.setNumber(7);
		builder.buildConcepts(instance);
		Map<String, String> facts = new TreeMap<>();
		for (Iterator<XBRLFact> i = instance.getInstanceRootNode().iterator(); i.hasNext();) {
			XBRLFactItem f = (XBRLFactItem) i.next();
			String name = f.getElementDefinition().getQName().getLocalPart();
			// Map.put returns the previous value, so asserting null fails on a second fact for the
			// same concept. The TreeMap sorts by name, which keeps the expected string stable.
			assertEquals(name, null, facts.put(name, f.getContext().getId() + "=" + f.getStringValue()));
		}
		assertEquals("{PartA=d2023=7, PartB=d2023=7, Total=d2023=7}", facts.toString());
	}

	@Test
	public void nillableConceptsAreLeftWithoutValueByDefault() throws Exception {
		XBRLInstance instance = load("/explorers/builder.xbrl");
		new InstanceBuilder().buildConcepts(instance);
		int n = 0;
		for (Iterator<XBRLFact> i = instance.getInstanceRootNode().iterator(); i.hasNext(); n++) {
			assertEquals(true, ((XBRLFactItem) i.next()).isBlank());
		}
		// Counting the facts stops the loop from passing by finding none: exactly three blank
		// facts must exist.
		assertEquals(3, n);
	}

	@Test
	public void instanceWithoutInstantContextIsRejected() throws Exception {
		XBRLInstance instance = load("/f0/ok.xbrl");
		try {
			new InstanceBuilder().buildConcepts(instance);
			// Reached only if buildConcepts returned normally, which turns a missing exception
			// into a failure.
			fail();
		} catch (InstanceBuilderException e) {
			assertEquals("Instance MUST have a context for instant concepts", e.getMessage());
		}
	}
}
