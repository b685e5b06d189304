package com.elbeno.xbrl.adins.eba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.rs.lic.TestLicence;

/**
 * The EBA processor, created by name from the processors sequence, links the filing indicators
 * of the instance (T1 filed, T2 not filed) to the tables labelled with their codes. The rules of
 * eba/eba-rules.xml report a fact of a table only when its indicator is not positive.
 */
public class EBAProcessorTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21", "XDT", "FP", "TABLE", "EBA");
	}

	private static DTSContainer load(String sequence) throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", sequence);
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		URI uri = EBAProcessorTest.class.getResource("/eba/filed.xbrl").toURI();
		dts.load(uri);
		return dts;
	}

	@Test
	public void filedIndicatorSelectsItsTableAndAFactOfAnUnfiledTableIsReported() throws Exception {
		DTSContainer dts = load("XBRL21Core,XBRLDimensions,XBRLFormula,XBRLTable,EBA");
		XBRLValidationReport report = dts.validate();
		assertEquals(report.toString(), 0, report.getExceptionsCount() + report.getInconsistenciesCount());

		EBAProcessor eba = (EBAProcessor) dts.getProcessor("EBA");
		assertTrue(eba.isEBATaxonomy());
		XBRLTableProcessor tables = (XBRLTableProcessor) dts.getProcessor("XBRLTable");
		assertTrue(eba.isTableSelected(tables.getTable("T1")));
		assertFalse(eba.isTableSelected(tables.getTable("T2")));
		FilingIndicatorsInfo t2 = eba.getFilingIndicatorsInfo().get("T2");
		assertEquals(EBAProcessor.FilingSerializationMode.EXCLUDEFORCE, t2.getMode());
		assertEquals("T2", t2.getFact().getStringValue());

		// the fact of T1 (t:PartA) passes, the fact of T2 (t:PartB) is reported
		assertEquals(1, report.getCountAssertionsSatisfied("fi_t1"));
		assertEquals(0, report.getCountAssertionsNotSatisfied("fi_t1"));
		assertEquals(0, report.getCountAssertionsSatisfied("fi_t2"));
		assertEquals(1, report.getCountAssertionsNotSatisfied("fi_t2"));
	}

	@Test
	public void withoutTheEBAProcessorNoFilingIndicatorIsPositive() throws Exception {
		DTSContainer dts = load("XBRL21Core,XBRLDimensions,XBRLFormula,XBRLTable");
		XBRLValidationReport report = dts.validate();
		assertNull(dts.getProcessor("EBA"));
		assertEquals(1, report.getCountAssertionsNotSatisfied("fi_t1"));
		assertEquals(1, report.getCountAssertionsNotSatisfied("fi_t2"));
	}
}
