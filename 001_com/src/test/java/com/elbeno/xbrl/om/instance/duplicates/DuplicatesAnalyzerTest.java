/*
 * Checks that the duplicate-fact analyzer sorts the duplicate facts of a loaded instance into
 * groups by how their values compare. The instance is loaded with only the core processor, wrapped
 * in a DuplicatesAnalyzer, and each DuplicateType is queried for its sets. Each set is then turned
 * into the values of its facts.
 */
package com.elbeno.xbrl.om.instance.duplicates;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.rs.lic.TestLicence;

/**
 * Duplicate-fact analysis of a loaded instance: PartA twice with 60 (complete), PartB with 40 and
 * 41 (inconsistent), Total 100 given to the units and to the tens (consistent).
 */
public class DuplicatesAnalyzerTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	/**
	 * Lists each fact of a set as localName=value, separated by spaces, so a set and its order can
	 * be compared as one string.
	 */
	static String describe(DuplicatesSet set) {
		List<String> l = new ArrayList<>();
		for (XBRLFact f : set)
			l.add(f.getNodeName().getLocalPart() + "=" + f.getStringValue());
		return String.join(" ", l);
	}

	@Test
	public void duplicatesAreClassifiedByTheirValues() throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		URI uri = DuplicatesAnalyzerTest.class.getResource("/duplicates/dup.xbrl").toURI();
		XBRLInstance instance = (XBRLInstance) dts.load(uri);

		// The analyzer is given the instance after loading; no validation runs first.
		DuplicatesAnalyzer analyzer = new DuplicatesAnalyzer(instance);
		List<DuplicatesSet> complete = analyzer.getDuplicateSetsOfType(DuplicateType.COMPLETE);
		List<DuplicatesSet> inconsistent = analyzer.getDuplicateSetsOfType(DuplicateType.INCONSISTENT);
		List<DuplicatesSet> consistent = analyzer.getDuplicateSetsOfType(DuplicateType.CONSISTENT);
		assertEquals(1, complete.size());
		assertEquals("PartA=60 PartA=60", describe(complete.get(0)));
		assertEquals(1, inconsistent.size());
		assertEquals("PartB=40 PartB=41", describe(inconsistent.get(0)));
		assertEquals(1, consistent.size());
		assertEquals("Total=100 Total=100", describe(consistent.get(0)));
		// None of the duplicates in the file fall outside the comparable kinds.
		assertEquals(0, analyzer.getDuplicateSetsOfType(DuplicateType.NOT_COMPARABLE).size());
	}
}
