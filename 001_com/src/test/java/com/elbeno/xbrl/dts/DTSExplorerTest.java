/*
 * Loads the F0 taxonomy with only the XBRL 2.1 core processor and checks the trees DTSExplorer
 * builds from its presentation links for one role. The known role yields a single Total root with
 * PartA then PartB beneath it. An unknown role, or a link kind the taxonomy does not use, yields
 * no roots.
 */
package com.elbeno.xbrl.dts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.rs.lic.TestLicence;

/**
 * The presentation tree of the F0 taxonomy, read through DTSExplorer.
 */
public class DTSExplorerTest {

	static final QName PRESENTATION = new QName("http://www.xbrl.org/2003/linkbase", "presentationLink");

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	/**
	 * Each call builds a new container and loads the schema from the test resources, so the tests
	 * share no DTS state.
	 */
	static DTSContainer f0() throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(DTSExplorerTest.class.getResource("/f0/t.xsd").toURI());
		return dts;
	}

	/**
	 * Assumes every tree node wraps an element definition; any other node type raises
	 * ClassCastException.
	 */
	static String name(XBRLTreeNode n) {
		return ((XMLElementDefinition) n.getNode()).getQName().getLocalPart();
	}

	@Test
	public void presentationTreeInOrder() throws Exception {
		DTSExplorer explorer = new DTSExplorer(f0());
		List<XBRLTreeRoot> roots = explorer.getRoots("http://www.xbrl.org/2003/role/link", PRESENTATION);
		assertEquals(1, roots.size());
		XBRLTreeRoot total = roots.get(0);
		assertEquals("Total", name(total));
		assertEquals(2, total.getChildCount());
		assertEquals("PartA", name((XBRLTreeNode) total.getChildAt(0)));
		assertEquals("PartB", name((XBRLTreeNode) total.getChildAt(1)));
		assertTrue(total.getChildAt(0).isLeaf());
		// the Swing view of the same tree holds the one root
		assertEquals(1, explorer.getRootNode("http://www.xbrl.org/2003/role/link", PRESENTATION).getChildCount());
	}

	@Test
	public void unknownRoleOrLinkGivesNoRoots() throws Exception {
		DTSExplorer explorer = new DTSExplorer(f0());
		// The two lookups change one key at a time: first a role with no links, then the standard
		// role with definition links instead of presentation links.
		assertTrue(explorer.getRoots("http://example.com/role/none", PRESENTATION).isEmpty());
		assertTrue(explorer.getRoots("http://www.xbrl.org/2003/role/link",
				new QName("http://www.xbrl.org/2003/linkbase", "definitionLink")).isEmpty());
	}
}
