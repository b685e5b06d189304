/*
 * These tests copy a fixture taxonomy and instance into a SampleRun folder, run samples that list
 * or remove facts, and match their console output or the rewritten instance file.
 * SampleReadInstanceFactsProps and SampleRemoveFact run without arguments and act on instance.xbrl
 * in the folder. FACTS is the expected listing for the f0 instance.
 */
package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** Samples that read instance.xbrl and list its contexts and facts, or remove a fact. */
public class ReadInstanceSamplesTest {

	/**
	 * One line per fact, as name|value|context|period|roles; Total carries two "standard link"
	 * entries where each part carries one.
	 */
	private static final String FACTS = "Total|100|c1|Duration 2023-01-01 - 2023-12-31|standard link, standard link|\n"
			+ "PartA|60|c1|Duration 2023-01-01 - 2023-12-31|standard link|\n"
			+ "PartB|40|c1|Duration 2023-01-01 - 2023-12-31|standard link|\n";

	private static SampleRun withInstance() throws Exception {
		SampleRun run = new SampleRun().with("f0", "t.xsd", "lab.xml", "pre.xml", "cal.xml");
		// The f0 ok.xbrl is copied under the name instance.xbrl, the file the argument-less
		// samples open.
		return run.copy("f0/ok.xbrl", "instance.xbrl");
	}

	@Test
	public void eachFactIsPrintedWithItsValueContextPeriodAndRoles() throws Exception {
		SampleRun run = withInstance();
		String out = run.run("API,XBRL21", SampleReadInstanceFactsProps.class);
		assertEquals(out, 0, run.exit);
		assertTrue(out, out.contains(FACTS));
		out = run.run("API,XBRL21", SampleReadInstance.class, "instance.xbrl");
		assertTrue(out, out.contains("Context Id:c1\n"));
	}

	@Test
	public void firstFactIsRemovedFromTheSavedInstance() throws Exception {
		SampleRun run = withInstance();
		String out = run.run("API,XBRL21", SampleRemoveFact.class);
		assertEquals(out, 0, run.exit);
		out = run.run("API,XBRL21", SampleReadInstanceFactsProps.class);
		// Taking FACTS from "PartA" onward drops the Total line, so the PartA and PartB lines must
		// still appear together and in order.
		assertTrue(out, out.contains(FACTS.substring(FACTS.indexOf("PartA"))));
		// The search includes the pipe so that it matches only a listed fact line for Total.
		assertTrue(out, !out.contains("Total|"));
	}

	@Test
	public void footnoteOfEachFactIsPrinted() throws Exception {
		SampleRun run = new SampleRun().with("samples", "sampleTaxonomy.xsd");
		// SampleCreateFactFootnote builds instance.xbrl on sampleTaxonomy.xsd; only the output of
		// the sample that reads it is checked.
		run.run("API,XBRL21", SampleCreateFactFootnote.class);
		String out = run.run("API,XBRL21", SampleShowFactsAndFootnoteInformation.class);
		assertTrue(out, out.contains("\" has note \""));
	}

	@Test
	public void factIsRemovedWithItsFootnoteArc() throws Exception {
		SampleRun run = new SampleRun().with("samples", "sampleTaxonomy.xsd");
		run.run("API,XBRL21", SampleCreateFactFootnote.class);
		String out = run.run("API,XBRL21", SampleRemoveFact.class);
		assertEquals(out, 0, run.exit);
		String xml = Files.readString(run.file("instance.xbrl").toPath());
		// The context has to stay while both the my:A fact and its footnote arc are gone.
		assertTrue(xml, xml.contains("<xbrli:context") && !xml.contains("<my:A") && !xml.contains("footnoteArc"));
	}

	@Test
	public void dimensionalInstanceIsExploredDownToTheFactOfAMember() throws Exception {
		SampleRun run = new SampleRun().with("samples/gpb", "gpb.xsd", "gpb-def.xml", "gpb-pre.xml", "gpb.xbrl");
		String out = run.run("API,XBRL21,XDT", SampleDimensionalInstanceExplorer.class, "gpb.xbrl");
		assertEquals(out, 0, run.exit);
		assertTrue(out, out.contains("There is a new dimension discovered: Type: com.elbeno.xbrl.dts.XDimension"));
		// (?s) lets .* run across lines, from the member name to the value 200.
		assertTrue(out, out.matches("(?s).*The selected fact for member in-rbi-rep:TwoMonths is: <in-rbi-rep:ForeignCurrencyMaturityMismatch.*>200<.*"));
	}

	@Test
	public void missingInstanceIsReportedByName() throws Exception {
		SampleRun run = new SampleRun();
		String out = run.run("API,XBRL21", SampleReadInstanceFactsProps.class, "none.xbrl");
		// The file name passed as an argument has to appear in the error text.
		assertTrue(out, out.contains("An error occurred while reading none.xbrl"));
	}
}
