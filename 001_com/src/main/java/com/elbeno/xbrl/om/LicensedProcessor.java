/*
 * Declares one boolean query that implementers answer to report whether they are licensed.
 */
package com.elbeno.xbrl.om;

public interface LicensedProcessor {
	public boolean isLicensed();
}
