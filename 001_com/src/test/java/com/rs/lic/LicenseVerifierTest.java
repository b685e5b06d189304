/*
 * Runs LicenseVerifier.verifyLicenseRevoked against a LicenseServerStandIn started on its default
 * port, with licence state placed by TestLicence. A licence that carries only a Serial makes the
 * call return false, and one granted with API and OFFLINE makes it return true.
 */
package com.rs.lic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.licenses.standin.LicenseServerStandIn;
import com.elbeno.xbrl.om.Platform;

/** The revocation check asks the licence server (the stand-in, on the bundled WSDL's loopback address). */
public class LicenseVerifierTest {

	private static LicenseServerStandIn server;

	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty("xbrl.rs.home", Files.createTempDirectory("xbrlhome").toString());
		server = LicenseServerStandIn.start(LicenseServerStandIn.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		// Resets the verifier so the licence state set here does not reach later test classes.
		TestLicence.revoke();
	}

	@Test
	public void aLicenceTheServerDoesNotKnowIsRevoked() throws Exception {
		Properties p = new Properties();
		p.setProperty("Serial", "S-1");
		TestLicence.set(p);
		assertFalse(Platform.getVerifier().verifyLicenseRevoked());
	}

	@Test
	public void anOfflineLicenceIsNotAsked() throws Exception {
		// grant adds OFFLINE=true beside API, which is the offline case this test names.
		TestLicence.grant("API");
		assertTrue(Platform.getVerifier().verifyLicenseRevoked());
	}
}
