package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.rs.lic.LicenseVerificationException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;

/**
 * This example takes a number of starting points as input, then loads
 * a DTS for those starting points. Finally, the URIs included in the
 * DTS are written to the standard output.
 */
public class SampleReportFilesInDTS {

	public static void main(final String[] args) throws DTSDiscoveryException,
			LicenseVerificationException, URISyntaxException,
			MalformedURLException {

		// At least one starting point is required; with none the program exits with status -1.
		if (args.length == 0) {
			System.err
					.println("Uso: SampleReportFiles {URL Starting Point} [{URL Starting Point} ...]");
			System.exit(-1);
		}

		final URI[] startingPoints = new URI[args.length];
		int i = 0;
		for (final String s : args) {
			// Only arguments starting with "http:" or "https:" are parsed as URLs; any other string, including
			// other schemes, becomes a file path relative to the working directory.
			if (s.startsWith("http:") || s.startsWith("https:"))
				startingPoints[i] = new URL(s).toURI();
			else
				startingPoints[i] = new File(s).toURI();
			i++;
		}
		final DTSContainer dts = DTSContainer.newEmptyContainer();
		// All starting points are loaded together into one DTS.
		dts.load(startingPoints);

		System.out.println("Entry point(s):");
		for (final URI entryP : dts.getRootURIs()) {
			System.out.println(" * " + entryP.toString());
		}

		System.out.println("\nTaxonomies loaded in the DTS:");
		Iterator<URI> iterU = dts.getTaxonomyURIs();
		while (iterU.hasNext()) {
			final URI u = iterU.next();
			System.out.println(" * " + u.toString());
		}

		System.out.println("\nLinkbases loaded in the DTS:");
		iterU = dts.getLinkbaseURIs();
		while (iterU.hasNext()) {
			final URI u = iterU.next();
			System.out.println(" * " + u.toString());
		}
		
	}
}
