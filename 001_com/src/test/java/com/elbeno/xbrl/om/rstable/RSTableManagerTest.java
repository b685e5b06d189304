package com.elbeno.xbrl.om.rstable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.definition.XBRLTable;
import com.elbeno.xbrl.om.table.layout.XBRLTableLayout;
import com.rs.lic.TestLicence;

/**
 * The form actions of rstable/rs-table.xml run when the table T1 is opened, on the table model
 * of its layout.
 */
public class RSTableManagerTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21", "XDT", "FP", "TABLE");
	}

	/** "concept=value@context" of every fact of the instance with that local name */
	private static List<String> facts(XBRLInstance instance, String localName) {
		List<String> r = new ArrayList<String>();
		for (Iterator<XBRLFactItem> it = instance.getInstanceRootNode().getItems(); it.hasNext();) {
			XBRLFactItem f = it.next();
			if (f.getNodeName().equals(new QName("http://example.com/t", localName)))
				r.add(localName + "=" + f.getStringValue() + "@" + f.getContext().getId());
		}
		return r;
	}

	private XBRLInstance instance;
	private XBRLTableLayout layout;
	private final List<String> notified = new ArrayList<String>();

	/**
	 * Loads rstable/rs.xbrl and lays out the table of that id on z level 1 (as a form shows it),
	 * with its table model; the notifications of the layout are kept as "row,column".
	 */
	private RSTableManager open(String tableId) throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence",
				"XBRL21Core,XBRLDimensions,XBRLFormula,XBRLTable,RSTable");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		instance = (XBRLInstance) dts.load(RSTableManagerTest.class.getResource("/rstable/rs.xbrl").toURI());
		XBRLValidationReport report = dts.validate();
		// before the form is opened, Total 2022 (80) is not the sum of its parts
		assertEquals(report.toString(), 0, report.getExceptionsCount());
		assertEquals(report.toString(), 1, report.getInconsistenciesCount());

		RSTableProcessor rsp = (RSTableProcessor) dts.getProcessor("RSTable");
		rsp.setIgnoreErrors(false);
		XBRLTable table = ((XBRLTableProcessor) dts.getProcessor("XBRLTable")).getTable(tableId);
		assertEquals(2, rsp.getTableAction(table).size());

		layout = table.getTableSet().iterator().next().getLayoutTable();
		layout.layout(instance.getInstanceRootNode(), null, null);
		layout.setZlevel(1);
		layout.addTableModelListener(e -> notified.add(e.getFirstRow() + "," + e.getColumn()));
		return new RSTableManager(new RSTableTableModel(layout), layout, instance, null, null);
	}

	@Test
	public void initActionsSetAValueAndDisableACellOfTheForm() throws Exception {
		RSTableManager manager = open("T1");
		XBRLValidationReport xvr = manager.initTableAction();
		assertEquals(xvr.toString(), 0, xvr.getInconsistenciesCount());

		// B1 (Total 2022) = B2 + B3
		assertEquals("[Total=100@c2023, Total=90@c2022]", facts(instance, "Total").toString());
		assertTrue(manager.isValueTarget(1, 2, 1));
		// A3 (PartB 2023) is disabled, its fact deleted
		assertTrue(manager.isDisabled(3, 1, 1));
		assertFalse(manager.isDisabled(3, 2, 1));
		assertEquals("[PartB=40@c2022]", facts(instance, "PartB").toString());
		// the form was told of the disabled cell, then of the changed data
		assertTrue(notified.toString(), notified.contains("3,1"));
		assertEquals(notified.toString(), "0,-1", notified.get(notified.size() - 1));
	}

	@Test
	public void actionsWaitingOnEachOtherAreReportedAndNotRun() throws Exception {
		RSTableManager manager = open("T3");
		XBRLValidationReport xvr = manager.initTableAction();
		assertEquals(xvr.toString(), 1, xvr.getInconsistenciesCount());
		String message = xvr.getInconsistencies().next().getMessage();
		assertTrue(message, message.startsWith("Processing table T3 there is a circular reference involving actions "));
		assertTrue(message, message.contains("a1ToB1") && message.contains("b1ToA1"));
		// nothing ran: the facts and the form are as loaded
		assertEquals("[Total=100@c2023, Total=80@c2022]", facts(instance, "Total").toString());
		assertTrue(notified.toString(), notified.isEmpty());
	}
}
