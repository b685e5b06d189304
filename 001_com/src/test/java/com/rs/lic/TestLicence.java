package com.rs.lic;

import java.lang.reflect.Field;
import java.util.Properties;

import com.elbeno.xbrl.om.Platform;

/**
 * Test only: puts the licensed state a test needs into the process's verifier, so that tests begin behind the
 * licence check. No licence file, key or signature is made.
 */
public final class TestLicence {

	private TestLicence() {
	}

	public static void grant(String... features) {
		Properties p = new Properties();
		for (String f : features) {
			p.setProperty(f, "true");
		}
		p.setProperty("OFFLINE", "true");
		set(p);
	}

	public static void revoke() {
		Platform.getVerifier().resetFeatures();
	}

	/** Puts exactly these licence properties into the verifier. */
	public static void set(Properties p) {
		Platform.getVerifier().resetFeatures();
		try {
			Field f = LicenseVerifier.class.getDeclaredField("features");
			f.setAccessible(true);
			f.set(Platform.getVerifier(), p);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
