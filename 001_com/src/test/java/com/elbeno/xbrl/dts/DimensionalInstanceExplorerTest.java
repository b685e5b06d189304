/*
 * Loads a dimensional instance with both the XBRL 2.1 and the dimensions processors and listens to
 * the explorer's events to collect each announced Dimension by local name. It then asks findFact
 * for each region member, combined with the first domain member of the Sales, identifier and
 * periodDuration dimensions. The default region member has no fact, while North and South give 100
 * and 40.
 */
package com.elbeno.xbrl.dts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.xdt.XDTInfosetConsumer;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.rs.lic.TestLicence;

/**
 * Sales reported for two regions of one explicit dimension; the explorer's update announces the
 * dimensions, and each region member finds its own fact.
 */
public class DimensionalInstanceExplorerTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21", "XDT");
	}

	@Test
	public void oneFactPerRegionMember() throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core,XBRLDimensions");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		XBRLInstance instance = (XBRLInstance) dts.load(getClass().getResource("/explorers/dim.xbrl").toURI());
		XBRLItem sales = (XBRLItem) dts.getConcept(new QName("http://example.com/d", "Sales"));
		Map<String, Dimension<?>> dims = new LinkedHashMap<>();
		List<Integer> codes = new ArrayList<>();
		// Event 500 carries a Dimension as its object. The LinkedHashMap keeps announcement order,
		// so a failure message lists the dimensions as they arrived.
		InstanceExplorerListener l = e -> {
			codes.add(e.getEvent());
			if (e.getEvent() == 500) {
				Dimension<?> d = (Dimension<?>) e.getObject();
				dims.put(d.getName().getLocalPart(), d);
			}
		};
		// The listener is registered on the class, not on an instance, so the finally block
		// removes it to keep other tests from feeding these lists.
		DimensionalInstanceExplorer.addInstanceExplorerListener(l);
		try {
			DimensionalInstanceExplorer di = new DimensionalInstanceExplorer(LangsProviderInstance.getLangsProviderInstance(),
					InstanceExplorerTest.CALENDAR_YEAR, () -> sales,
					() -> dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link"),
					() -> new QName("http://www.xbrl.org/2003/iso4217", "EUR"));
			// The XBRLDimensions processor is available because it is named in the processors
			// sequence above; its infoset consumer is built around the same processor.
			XDTProcessor xdt = (XDTProcessor) dts.getProcessor("XBRLDimensions");
			di.setXDTProcessors(xdt, new XDTInfosetConsumer(xdt));
			di.setInstance(instance);
			// setInstance is expected to end with event 601 before update() is asked to announce
			// the dimensions.
			assertEquals(Integer.valueOf(601), codes.get(codes.size() - 1));
			di.update();

			assertEquals(dims.keySet().toString(), 4, dims.size());
			Dimension<?> region = dims.get("RegionDim");
			assertNotNull(dims.keySet().toString(), region);
			assertEquals("[d:AllRegions, d:North, d:South]", region.getMembers().toString());

			List<Member<?>> coordinates = new ArrayList<>();
			coordinates.add(dims.get("Sales").getDomain().iterator().next());
			coordinates.add(dims.get("identifier").getDomain().iterator().next());
			coordinates.add(dims.get("periodDuration").getDomain().iterator().next());
			Map<String, String> values = new LinkedHashMap<>();
			for (Member<?> m : region.getMembers()) {
				coordinates.add(m);
				XBRLFactItem fact = di.findFact(coordinates);
				values.put(m.toString(), fact == null ? null : fact.getStringValue());
				// remove(Object) drops the region member again, so the next pass starts from the
				// same three coordinates.
				coordinates.remove(m);
			}
			assertNull(values.toString(), values.get("d:AllRegions"));
			assertEquals(values.toString(), "100", values.get("d:North"));
			assertEquals(values.toString(), "40", values.get("d:South"));
		} finally {
			DimensionalInstanceExplorer.removeInstanceExplorerListener(l);
		}
	}
}
