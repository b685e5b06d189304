/*
 * Checks that the RSRenderingHints processor, started by name after XBRL21Core, answers the
 * preferred rendering of a role from the hints in a loaded taxonomy. load() loads a classpath
 * entry point into a new container and returns the processor found under its name. The tests ask
 * for the preferred mode, the preferred primary item and the roles with hints. When a role has no
 * preferred hint, the default the caller passes to searchPreferredMode comes back unchanged.
 */
package com.elbeno.xbrl.om.renderhints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.rs.lic.TestLicence;

/** RSRenderingHints, started by its name in processors-sequence, answers the preferred rendering of a role. */
public class RenderHintsProcessorTest {

	/**
	 * Role that has a preferred hint in rh.xsd.
	 */
	private static final String SALES = "http://example.com/role/Sales";
	/**
	 * Standard link role, used where no preferred hint exists.
	 */
	private static final String LINK = "http://www.xbrl.org/2003/role/link";

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	private static RenderHintsProcessor load(String resource) throws Exception {
		Properties props = new Properties();
		props.setProperty(DTSContainer.PROP_PROCESSORS_SEQUENCE, "XBRL21Core,RSRenderingHints");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(RenderHintsProcessorTest.class.getResource(resource).toURI());
		// The processor is reached through the container it was loaded into, so it answers for
		// that DTS.
		return (RenderHintsProcessor) dts.getProcessor(RenderHintsProcessor.PROCESSORNAME);
	}

	@Test
	public void preferredModeAndPrimaryItemOfARoleAreAnswered() throws Exception {
		RenderHintsProcessor p = load("/renderhints/rh.xsd");
		// With a preferred hint, the stored mode 2 is returned and the default -1 is ignored.
		assertEquals(2, p.searchPreferredMode(SALES, -1));
		assertEquals(new QName("http://example.com/t", "Total"), p.searchPreferredPrimaryItem(SALES));
		List<String> roles = new ArrayList<String>();
		for (Iterator<String> it = p.getRolesWithHints(); it.hasNext();)
			roles.add(it.next());
		// Only roles with a preferred hint are listed; the static link role is left out.
		assertEquals("[" + SALES + "]", roles.toString());
		// hints that are not preferred (the static role's) leave the caller's default
		assertEquals(-1, p.searchPreferredMode(LINK, -1));
	}

	@Test
	public void hintWithoutPreferredAttributeIsNotPreferred() throws Exception {
		// generateNode writes no preferred attribute for a hint that is not preferred
		RenderHintsProcessor p = load("/renderhints/rh-nopref.xsd");
		assertEquals(DTSContainer.Status.LOADED, p.getContainer().getStatus());
		// Loading still succeeds, and the default 4 comes back because the hint is not preferred.
		assertEquals(4, p.searchPreferredMode(LINK, 4));
		assertFalse(p.getRolesWithHints().hasNext());
	}

	@Test
	public void taxonomyWithoutHintsAnswersNothing() throws Exception {
		// The plain F0 taxonomy has no hints, so the mode falls back to the default and the
		// primary item is null.
		RenderHintsProcessor p = load("/f0/t.xsd");
		assertEquals(4, p.searchPreferredMode(LINK, 4));
		assertNull(p.searchPreferredPrimaryItem(LINK));
		assertFalse(p.getRolesWithHints().hasNext());
	}
}
