package com.elbeno.xbrl.dotnet;

/**
 * Installs a class loader on the current thread that can locate the Saxon license file.
 */
public class InitDotNet {

	public static void Initialize() {
		// Wraps the existing context loader so that all other lookups still reach it.
		final ClassLoader ccl = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new LicenseFinderClassLoader(ccl));
	}

}
