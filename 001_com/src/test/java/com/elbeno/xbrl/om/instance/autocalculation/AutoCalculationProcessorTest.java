/*
 * Checks that the AutoCalculation processor, run after XBRL21Core, knows which concepts are
 * summation totals and rewrites the Total fact from its parts. Each test loads a classpath
 * instance into a new container, gets the processor by name, and calls recalculate for the
 * standard link role. The set it works on holds the context/unit groupings of every numeric fact.
 * Afterwards, values() reads the Total facts back. Two cases are covered: an instance with no
 * Total, and one whose Total fails the calculation check.
 */
package com.elbeno.xbrl.om.instance.autocalculation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.PCUEqual;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.rs.lic.TestLicence;

/**
 * Auto-calculation (AutoCalculation in processors-sequence) of the summation total of the F0
 * calculation network: Total = PartA + PartB.
 */
public class AutoCalculationProcessorTest {

	/**
	 * Namespace of the F0 taxonomy concepts.
	 */
	static final String NS = "http://example.com/t";

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	static DTSContainer container() throws Exception {
		Properties props = new Properties();
		// AutoCalculation has to be in the sequence, or getProcessor would not return the
		// processor the tests cast to.
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core,AutoCalculation");
		return DTSContainer.newEmptyContainer(props);
	}

	static XBRLInstance load(DTSContainer dts, String name) throws Exception {
		// Instances are read from classpath resources, so the name is relative to the resource
		// root.
		URI uri = AutoCalculationProcessorTest.class.getResource("/" + name).toURI();
		return (XBRLInstance) dts.load(uri);
	}

	static List<String> values(XBRLInstance instance, String concept) {
		List<String> l = new ArrayList<>();
		for (Iterator<XBRLFact> i = instance.getInstanceRootNode().iterator(); i.hasNext();) {
			XBRLFact f = i.next();
			// Facts are matched only by local name, so the namespace is not checked.
			if (f.getNodeName().getLocalPart().equals(concept))
				l.add(f.getStringValue());
		}
		return l;
	}

	/** The contexts and units of the given facts, the set recalculate works on. */
	static Set<PCUEqual> revise(XBRLInstance instance) {
		Set<PCUEqual> s = new HashSet<>();
		for (Iterator<XBRLFact> i = instance.getInstanceRootNode().iterator(); i.hasNext();) {
			XBRLFact f = i.next();
			// Only numeric facts give a grouping; the HashSet keeps one entry for each distinct
			// PCUEqual, as judged by its equals.
			if (f instanceof XBRLFactNumeric)
				s.add(new PCUEqual((XBRLFactNumeric) f));
		}
		return s;
	}

	@Test
	public void missingTotalIsComputedFromItsParts() throws Exception {
		DTSContainer dts = container();
		XBRLInstance instance = load(dts, "autocalculation/nototal.xbrl");
		AutoCalculationProcessor p = (AutoCalculationProcessor) dts.getProcessor(AutoCalculationProcessor.PROCESSORNAME);
		// Role code of the standard link role, where the Total = PartA + PartB network sits.
		int role = dts.getRoleCode("http://www.xbrl.org/2003/role/link");
		// Total is a summation total in that role, so it can be calculated; PartA is only a
		// contributor, so it cannot.
		assertTrue(p.isCalculable((XBRLItem) dts.getConcept(new QName(NS, "Total")), role));
		assertFalse(p.isCalculable((XBRLItem) dts.getConcept(new QName(NS, "PartA")), role));

		assertTrue(p.recalculate(instance, role, revise(instance)));
		assertEquals(Arrays.asList("100"), values(instance, "Total"));
	}

	@Test
	public void wrongTotalIsReplaced() throws Exception {
		DTSContainer dts = container();
		XBRLInstance instance = load(dts, "f0/bad.xbrl");
		AutoCalculationProcessor p = (AutoCalculationProcessor) dts.getProcessor(AutoCalculationProcessor.PROCESSORNAME);
		int role = dts.getRoleCode("http://www.xbrl.org/2003/role/link");
		// Before recalculation, the bad instance has exactly one calculation inconsistency.
		assertEquals(1, dts.validate().getInconsistenciesCount());
		assertTrue(p.recalculate(instance, role, revise(instance)));
		assertEquals(Arrays.asList("100"), values(instance, "Total"));
		XBRLValidationReport report = dts.validate();
		// After the Total is replaced, a second validation finds neither exceptions nor
		// inconsistencies.
		assertTrue(report.toString(), report.isEmpty());
	}
}
