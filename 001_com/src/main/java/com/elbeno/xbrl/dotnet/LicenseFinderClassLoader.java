/*
 * Wraps another class loader so that requests for the Saxon license file can be served from the
 * directory named by the XBRLLIBRARYPATH environment variable. InitDotNet installs it as the
 * thread context class loader.
 */
package com.elbeno.xbrl.dotnet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class LicenseFinderClassLoader extends ClassLoader {
	private static final String SAXON_LICENSE_FILE = "saxon-license.lic"; //$NON-NLS-1$

	/**
	 * Wraps the previous class loader and intercepts requests for the Saxonica license file,
	 * looking it up in the directory given by XBRLLIBRARYPATH.
	 */
	public LicenseFinderClassLoader(ClassLoader previousCL) {
		super(previousCL);
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		// The license file is tried before the parent loader; if the file is absent, the parent is
		// used instead.
		if(SAXON_LICENSE_FILE.equals(name)) {
			try { return new FileInputStream(getSaxonicaLicenseFile()); } catch (final FileNotFoundException e) {
			}
		}
		return super.getResourceAsStream(name);
	}

	@Override
	public URL getResource(String name) {
		// Unlike the stream lookup, this asks the parent first. A name the parent cannot resolve
		// is then tried as the license file, and finally as a plain file path relative to the
		// working directory.
		final URL og = super.getResource(name);
		if(og!=null) return og;
		if(SAXON_LICENSE_FILE.equals(name)) {
			final File f = getSaxonicaLicenseFile();
			if(f.exists())  try { return f.toURI().toURL(); } catch (final MalformedURLException e) { // ignored
			}
		}
		final File f = new File(name);
		if(f.exists()) try { return f.toURI().toURL(); } catch (final MalformedURLException e) {
		}
		return null;
	}

	private File getSaxonicaLicenseFile() {
		final String fn = System.getenv("XBRLLIBRARYPATH"); //$NON-NLS-1$
		String rv = SAXON_LICENSE_FILE;
		if(fn!=null) {
			// A backslash is added only when no separator ends the path, so C:\lib gives
			// C:\lib\saxon-license.lic; with no variable set, the bare name resolves against the
			// working directory.
			if(fn.endsWith("/") || fn.endsWith("\\")) {
				rv = fn+rv;
			} else {
				rv = fn+"\\"+rv; //$NON-NLS-1$
			}
		}
		return new File(rv);
	}

}
