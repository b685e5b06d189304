package com.elbeno.xbrl.om.dtr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rs.lic.TestLicence;

/**
 * Data Types Registry look-up, read from the embedded copy of http://www.xbrl.org/dtr/dtr.xml
 * through the static resolvers.
 */
public class DtrRegistryTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	@Test
	public void registeredTypeIsDefined() {
		assertTrue(DtrRegistry.isTypeDefined(new QName("http://www.xbrl.org/dtr/type/non-numeric", "domainItemType")));
	}

	@Test
	public void sameLocalNameInAnotherNamespaceIsNot() {
		assertFalse(DtrRegistry.isTypeDefined(new QName("http://example.com/types", "domainItemType")));
	}
}
