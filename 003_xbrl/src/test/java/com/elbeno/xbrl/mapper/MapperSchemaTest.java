/*
 * Checks that a mapping file breaking mapper-2021.xsd makes the MapEngine constructor throw
 * MapConfigurationFileException. The exception message must carry the schema error text together
 * with the file name and line number of the fault. The licence is granted before the class runs
 * and revoked afterwards.
 */
package com.elbeno.xbrl.mapper;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rs.lic.TestLicence;

/**
 * A mapping file is validated against mapper-2021.xsd while the Mapper rebuilds it into mapper objects.
 */
public class MapperSchemaTest {

	@BeforeClass
	public static void licence() {
		TestLicence.grant("API", "XBRL21", "MAP");
	}

	@AfterClass
	public static void revoke() {
		TestLicence.revoke();
	}

	@Test
	public void mappingFileThatBreaksItsSchemaIsRejected() throws Exception {
		try {
			new MapEngine(MapperSchemaTest.class.getResource("/mapper-schema/bad-attribute.xbrlt").toURI(), 1);
			fail("a mapping file with an undeclared attribute was accepted");
		} catch (MapConfigurationFileException e) {
			String msg = e.getMessage();
			assertTrue(msg, msg.startsWith("Schema error while reading the configuration file: "));
			assertTrue(msg, msg.contains("cvc-complex-type.3.2.2: Attribute 'colour' is not allowed to appear in element 'map:item'."));
			// The message locates the error by the file name and its line, 24.
			assertTrue(msg, msg.contains("bad-attribute.xbrlt; Line#: 24"));
		}
	}
}
