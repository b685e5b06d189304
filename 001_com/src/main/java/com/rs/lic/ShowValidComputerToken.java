/*
 * Prints a token from MacBasedComputerToken when run without arguments, or reports whether the
 * first argument verifies as a token on this computer.
 */
package com.rs.lic;

public class ShowValidComputerToken {

	/**
	 * @param args
	 *            accepts an optional token to verify
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("A valid Computer Token on this computer is: "
					+ MacBasedComputerToken.newLicenseToken());
		} else {
			// Only args[0] is checked; any further arguments are ignored.
			System.out.println("The token " + args[0]
					+ " is "
					+ (MacBasedComputerToken.verifyLicenseToken(args[0])
							? "valid"
							: "invalid")
					+ " on this computer.");
		}
	}
}
