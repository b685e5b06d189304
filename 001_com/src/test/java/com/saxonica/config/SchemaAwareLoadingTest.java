/*
 * Loads small instances from the /saxonee resources with only the XBRL21Core processor and checks
 * what schema-aware loading produces. A concept's user-defined type must derive from
 * monetaryItemType, be numeric and validate cleanly. A value breaking its type's facet and a tuple
 * missing a child must be reported. problems merges validation messages and load exceptions into
 * one string, so a problem counts whichever step reports it.
 */
package com.saxonica.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.rs.lic.TestLicence;

/** The schema-aware loading that the core runs through the Saxon-EE stand-in. */
public class SchemaAwareLoadingTest {

	@BeforeClass
	public static void licensed() {
		// Licence features are placed once for all tests before any container is made.
		TestLicence.grant("API", "XBRL21");
	}

	private static DTSContainer load(String name) throws Exception {
		Properties props = new Properties();
		// The processors-sequence property limits the run to XBRL21Core.
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		URI u = SchemaAwareLoadingTest.class.getResource("/saxonee/" + name).toURI();
		dts.load(u);
		return dts;
	}

	private static String messages(XBRLValidationReport r) {
		// Joins the message of each exception in the report, one per line. An empty report gives
		// an empty string.
		StringBuilder sb = new StringBuilder();
		for (Iterator<XBRLValidationException> i = r.getExceptions(); i.hasNext();)
			sb.append(i.next().getMessage()).append('\n');
		return sb.toString();
	}

	@Test
	public void userDefinedMonetaryTypeReachesMonetaryItemTypeAndValidValuesPass() throws Exception {
		DTSContainer dts = load("ok.xbrl");
		XMLElementDefinition revenue = dts.getConcept(new QName("http://example.com/s", "Revenue"));
		XBRLXSDTypeDefinition type = revenue.getType();
		assertEquals(new QName("http://example.com/s", "nonNegativeMoneyItemType"), type.getName());
		assertTrue(type.isDerivedFrom(XBRLXSDTypeDefinition.monetaryItemType));
		assertTrue(type.isNumeric());
		XBRLValidationReport r = dts.validate();
		assertTrue(messages(r), r.isEmpty());
	}

	private static String problems(String name) {
		// Returns the validation messages when loading succeeds, or the thrown exception's message
		// when loading or validating fails.
		try {
			return messages(load(name).validate());
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	@Test
	public void valueBreakingItsUserDefinedTypeIsReported() {
		String m = problems("badvalue.xbrl");
		// The quoted literal '-5' and the facet name minInclusive must both appear in the same
		// text.
		assertTrue(m, m.contains("'-5'") && m.contains("minInclusive"));
	}

	@Test
	public void tupleMissingARequiredChildIsReported() {
		String m = problems("nochild.xbrl");
		// The text must name Revenue and carry the expected-element wording that ends in Code.
		assertTrue(m, m.contains("Revenue") && m.contains("Code}' is expected"));
	}
}
