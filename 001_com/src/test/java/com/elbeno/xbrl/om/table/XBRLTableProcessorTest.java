/*
 * Exercises the table linkbase processor from loading to cell layout. Each test builds a container
 * whose processors sequence ends with XBRLTable, loads a resource from /table and validates it,
 * then reads the compiled tables from the processor it fetches by name. Layout tests must call
 * layout on the structural table's layout table, passing the instance root, before they read row
 * counts, column counts or cells. One test narrows the licence features and grants the full set
 * again in its finally block, so the tests after it keep the TABLE feature.
 */
package com.elbeno.xbrl.om.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.table.definition.XBRLBreakdown;
import com.elbeno.xbrl.om.table.definition.XBRLRuleNode;
import com.elbeno.xbrl.om.table.definition.XBRLTable;
import com.elbeno.xbrl.om.table.layout.XBRLTableLayout;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.rs.lic.TestLicence;

/**
 * The table processor in the processors sequence, on the F0 taxonomy with table/table.xml
 * (x: two period rule nodes, y: a concept relationship node over the presentation tree of t:Total).
 */
public class XBRLTableProcessorTest {

	/**
	 * Runs once before the tests of the class; the last test shows that leaving TABLE out of this
	 * list stops the XBRLTable processor from being created.
	 */
	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21", "XDT", "FP", "TABLE");
	}

	/**
	 * Resolves a classpath resource under /table. A missing resource makes getResource return
	 * null, and the toURI call then throws NullPointerException.
	 */
	static URI res(String name) throws Exception {
		return XBRLTableProcessorTest.class.getResource("/table/" + name).toURI();
	}

	static DTSContainer container() throws Exception {
		Properties props = new Properties();
		// Validate runs the processors in this order, so the table processor runs after the core,
		// dimensions and formula processors.
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence",
				"XBRL21Core,XBRLDimensions,XBRLFormula,XBRLTable");
		return DTSContainer.newEmptyContainer(props);
	}

	/** The facts of a cell as "concept=value@context" */
	private static List<String> cell(XBRLTableLayout layout, int row, int col) {
		// Renders each fact of a cell as local name, string value and context id, in the order
		// getValueAt returns them. For example, Total with the value 100 in context c2023 gives
		// "Total=100@c2023". The cast assumes every fact in a cell is an item, and rows and
		// columns start at 1.
		List<String> r = new ArrayList<String>();
		for (XBRLFact f : layout.getValueAt(row, col)) {
			XBRLFactItem item = (XBRLFactItem) f;
			r.add(item.getNodeName().getLocalPart() + "=" + item.getStringValue() + "@" + item.getContext().getId());
		}
		return r;
	}

	@Test
	public void tableCompilesAndLaysOutEachFactInItsCell() throws Exception {
		DTSContainer dts = container();
		XBRLInstance instance = (XBRLInstance) dts.load(res("two-years.xbrl"));
		XBRLValidationReport report = dts.validate();
		// The tables are read only from a DTS that validated with no exceptions and no
		// inconsistencies; the report text becomes the failure message.
		assertEquals(report.toString(), 0, report.getExceptionsCount() + report.getInconsistenciesCount());

		XBRLTableProcessor tp = (XBRLTableProcessor) dts.getProcessor("XBRLTable");
		Iterator<XBRLTable> tables = tp.getTables();
		// next is called without a hasNext check, so the test fails with an exception if no table
		// was compiled.
		XBRLTable table = tables.next();
		assertEquals("T1", table.getId());
		assertFalse(tables.hasNext());

		// Only the first structural table of the table set is laid out and checked.
		XBRLStructuralTable structural = table.getTableSet().iterator().next();
		XBRLTableLayout layout = structural.getLayoutTable();
		layout.layout(instance.getInstanceRootNode(), null, null);
		// rows: the presentation tree under Total (parent first); columns: the two rule nodes; the
		// layout counts both from 1
		assertEquals(3, layout.getRowCount());
		assertEquals(2, layout.getColumnCount());
		// Column 1 holds the c2023 facts and column 2 the c2022 facts, following the order of the
		// two x rule nodes.
		assertEquals("[Total=100@c2023]", cell(layout, 1, 1).toString());
		assertEquals("[Total=90@c2022]", cell(layout, 1, 2).toString());
		assertEquals("[PartA=60@c2023]", cell(layout, 2, 1).toString());
		assertEquals("[PartA=50@c2022]", cell(layout, 2, 2).toString());
		assertEquals("[PartB=40@c2023]", cell(layout, 3, 1).toString());
		assertEquals("[PartB=40@c2022]", cell(layout, 3, 2).toString());

		String model = tp.createModel(table).toString();
		// Cell B3 is reported as row 3 and column 2, so the letter gives the column and the number
		// gives the row.
		assertTrue(model, model.contains("Cell ID: T1!B3 Row: 3 Column: 2"));
		assertTrue(model, model.contains(">t:PartB</value>"));
	}

	/** Children-first: the rollup of t:Total comes after both of its parts, not between them. */
	@Test
	public void childrenFirstPutsTheRollupAfterAllChildren() throws Exception {
		DTSContainer dts = container();
		XBRLInstance instance = (XBRLInstance) dts.load(res("children-first.xbrl"));
		XBRLValidationReport report = dts.validate();
		assertEquals(report.toString(), 0, report.getExceptionsCount() + report.getInconsistenciesCount());

		// getTable looks the table up by its id, where the first test takes the first table from
		// the iterator.
		XBRLTable table = ((XBRLTableProcessor) dts.getProcessor("XBRLTable")).getTable("T3");
		XBRLTableLayout layout = table.getTableSet().iterator().next().getLayoutTable();
		layout.layout(instance.getInstanceRootNode(), null, null);
		assertEquals(3, layout.getRowCount());
		assertEquals("[PartA=60@c2023]", cell(layout, 1, 1).toString());
		assertEquals("[PartB=40@c2023]", cell(layout, 2, 1).toString());
		// Total, which comes first in the first test, is in the last row here.
		assertEquals("[Total=100@c2023]", cell(layout, 3, 1).toString());
	}

	/** merge.xml: table.xml with the two x rule nodes under a merged rule node, itself under an abstract rule node. */
	@Test
	public void mergedRuleNodeIsReplacedByItsChildren() throws Exception {
		DTSContainer dts = container();
		XBRLInstance instance = (XBRLInstance) dts.load(res("merge.xbrl"));
		XBRLValidationReport report = dts.validate();
		assertEquals(report.toString(), 0, report.getExceptionsCount() + report.getInconsistenciesCount());

		XBRLTable table = ((XBRLTableProcessor) dts.getProcessor("XBRLTable")).getTables().next();
		XBRLTableLayout layout = table.getTableSet().iterator().next().getLayoutTable();
		layout.layout(instance.getInstanceRootNode(), null, null);
		// Still two columns, the same as table.xml, so the merged rule node and the abstract rule
		// node above it add no columns of their own.
		assertEquals(2, layout.getColumnCount());
		assertEquals("[Total=100@c2023]", cell(layout, 1, 1).toString());
		assertEquals("[Total=90@c2022]", cell(layout, 1, 2).toString());
	}

	/** A rule node made after the processor read the subtrees has none read: it is a closed leaf. */
	@Test
	public void ruleNodeWhoseSubtreeWasNeverReadHasNoOpenNode() throws Exception {
		DTSContainer dts = container();
		dts.load(res("two-years.xbrl"));
		dts.validate();
		XBRLTableProcessor tp = (XBRLTableProcessor) dts.getProcessor("XBRLTable");
		XBRLBreakdown bx = tp.getTable("T1").getBreakdowns(Axis.x).next().getBreakdown();
		// The cast assumes the first node of the x breakdown tree is a rule node.
		XBRLRuleNode x2023 = (XBRLRuleNode) bx.getBreakdownTree().next().getDefinitionNode();
		// make builds a new rule node from the finished processor and the existing node. No
		// subtree is read for it, so it has no tree children and no open node.
		XBRLRuleNode unread = XBRLRuleNode.make(tp, x2023);
		assertFalse(unread.getBreakdownTree().hasNext());
		assertFalse(unread.hasOpen());
	}

	@Test
	public void breakdownsThatDefineTheSameAspectAreReported() throws Exception {
		DTSContainer dts = container();
		// The schema is loaded without an instance, so the single exception comes from checking
		// the table definitions during validate.
		dts.load(res("clash.xsd"));
		XBRLValidationReport report = dts.validate();
		assertEquals(report.toString(), 1, report.getExceptionsCount());
		XBRLValidationException e = report.getExceptions().next();
		// Only the start and end of the message are checked, so the aspect details between them
		// can change without breaking the test.
		assertTrue(e.getMessage(), e.getMessage().startsWith("The period "));
		assertTrue(e.getMessage(), e.getMessage().endsWith(" aspect is defined in more than one breakdown of the table T2."));
	}

	@Test
	public void withoutTheTableFeatureTheTablesAreNotProcessed() throws Exception {
		// Grants the features without TABLE for this test only; the finally block calls licensed
		// to grant the full set again.
		TestLicence.grant("API", "XBRL21", "XDT", "FP");
		try {
			DTSContainer dts = container();
			dts.load(res("two-years.xbrl"));
			// Without the feature the container has no XBRLTable processor after load, and
			// validate throws XBRLInitializationException with the licence message.
			assertNull(dts.getProcessor("XBRLTable"));
			try {
				dts.validate();
				fail("validated without the TABLE feature");
			} catch (XBRLInitializationException e) {
				assertEquals("Your licence does not include the Table Linkbase processor.", e.getMessage());
			}
		} finally {
			licensed();
		}
	}
}
