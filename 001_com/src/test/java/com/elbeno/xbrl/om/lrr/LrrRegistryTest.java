/*
 * Checks the static Link Role Registry look-up: a registered role returns its status, type,
 * location and XBRL version, an arcrole is typed as such, and an unregistered URI returns null.
 * The tests use no container, only the licence.
 */
package com.elbeno.xbrl.om.lrr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URI;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rs.lic.TestLicence;

/**
 * Link Role Registry look-up, read from the embedded copy of http://www.xbrl.org/lrr/lrr.xml
 * through the static resolvers.
 */
public class LrrRegistryTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	@Test
	public void registeredRoleHasItsStatusAndLocation() {
		// The look-up is static and keyed by the role URI string.
		LrrEntry e = LrrRegistry.getModel("http://www.xbrl.org/2009/role/negatedLabel");
		assertEquals(LrrRegistry.Status.REC, e.getStatus());
		assertEquals(LrrRegistry.RoleType.role, e.getRoleType());
		assertEquals(URI.create("http://www.xbrl.org/lrr/role/negated-2009-12-16.xsd#negatedLabel"), e.getAuthoritativeLocation());
		assertEquals("2.1", e.getXbrlVersion());
	}

	@Test
	public void registeredArcroleIsFound() {
		assertEquals(LrrRegistry.RoleType.arcrole, LrrRegistry.getModel("http://www.xbrl.org/2009/arcrole/fact-explanatoryFact").getRoleType());
	}

	@Test
	public void unknownRoleGivesNothing() {
		// An unknown URI gives null rather than an exception.
		assertNull(LrrRegistry.getModel("http://example.com/role/notRegistered"));
	}
}
