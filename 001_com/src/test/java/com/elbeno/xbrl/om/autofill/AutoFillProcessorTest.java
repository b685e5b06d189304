package com.elbeno.xbrl.om.autofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.rs.lic.TestLicence;

/** RSAutoFill, started by its name in processors-sequence, answers the auto-fill expression of a concept. */
public class AutoFillProcessorTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	private static DTSContainer load(String resource) throws Exception {
		Properties props = new Properties();
		props.setProperty(DTSContainer.PROP_PROCESSORS_SEQUENCE, "XBRL21Core,RSAutoFill");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(AutoFillProcessorTest.class.getResource(resource).toURI());
		return dts;
	}

	private static XBRLItem item(DTSContainer dts, String name) {
		// getConcept returns a general concept; the cast assumes the named concept is an item, and
		// an absent name would give null here.
		return (XBRLItem) dts.getConcept(new QName("http://example.com/t", name));
	}

	@Test
	public void expressionOfTheConceptIsAnswered() throws Exception {
		DTSContainer dts = load("/autofill/af.xsd");
		AutoFillProcessor p = (AutoFillProcessor) dts.getProcessor(AutoFillProcessor.PROCESSORNAME);
		// create(dts) hands back the processor already registered in the container, not a second
		// instance.
		assertSame(p, AutoFillProcessor.create(dts));
		assertEquals("$PartA + $PartB", p.getAutoFill(item(dts, "Total")).getExpression());
		// A concept without an auto-fill definition answers null rather than an empty expression.
		assertNull(p.getAutoFill(item(dts, "PartA")));
	}

	@Test
	public void taxonomyWithoutAutoFillAnswersNothing() throws Exception {
		DTSContainer dts = load("/f0/t.xsd");
		AutoFillProcessor p = (AutoFillProcessor) dts.getProcessor(AutoFillProcessor.PROCESSORNAME);
		// The F0 taxonomy declares Total but has no auto-fill links, so even a known concept gets
		// null.
		assertNull(p.getAutoFill(item(dts, "Total")));
	}
}
