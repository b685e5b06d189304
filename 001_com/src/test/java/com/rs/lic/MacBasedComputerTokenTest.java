/*
 * Checks that a token from newLicenseToken verifies on the same machine and that changing its last
 * character makes verification fail.
 */
package com.rs.lic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MacBasedComputerTokenTest {

	@Test
	public void tokenMadeHereVerifiesHereAndAChangedOneDoesNot() {
		String token = MacBasedComputerToken.newLicenseToken();
		assertTrue(MacBasedComputerToken.verifyLicenseToken(token));
		char last = token.charAt(token.length() - 1);
		// The last character becomes '1' when it was '0' and '0' otherwise, so the two tokens
		// differ in exactly one place.
		String changed = token.substring(0, token.length() - 1) + (last == '0' ? '1' : '0');
		assertFalse(MacBasedComputerToken.verifyLicenseToken(changed));
	}
}
