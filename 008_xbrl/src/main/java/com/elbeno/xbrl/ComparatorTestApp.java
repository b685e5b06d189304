/*
 * Command-line check of the DTS comparator. It loads two taxonomies from file paths, compares them
 * with empty concept, dimension, member and hypercube mappings, and prints each resulting event's
 * note on its own line. A failed load exits with status -1, after showing a license error dialog
 * when license verification is what failed.
 */
package com.elbeno.xbrl;

import com.elbeno.xbrl.comparator.ComparatorMapping;
import com.elbeno.xbrl.comparator.DTSComparator;
import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.rs.lic.LicenseErrorDialog;
import com.rs.lic.LicenseVerificationException;

import java.io.File;
import java.util.Iterator;

/**
 * A test application ...
 *
 */
public class ComparatorTestApp {

	public static void main(String[] args) {
		// Exactly two arguments are required; otherwise only the usage line is printed.
		if (args.length != 2) {
			System.out.println("Usage ComparatorTestApp {DTSStarting point} {DTSStarting point}");
		} else {
			DTSContainer dts1 = null;
			try {
				dts1 = DTSContainer
						.newEmptyContainer();
				// The path is turned into a file URI, so a relative path resolves against the
				// working directory.
				dts1.load(new File(args[0]).toURI());
			} catch (DTSDiscoveryException dde) {
				dde.printStackTrace();
				System.exit(-1);
			} catch (LicenseVerificationException lve) {
				new LicenseErrorDialog(null, lve, null).setVisible(true);
				System.exit(-1);			
			}
			DTSContainer dts2 = null;
			try {
				dts2 = DTSContainer
						.newEmptyContainer();
				dts2.load(new File(args[1]).toURI());
			} catch (DTSDiscoveryException dde) {
				dde.printStackTrace();
				System.exit(-1);
			} catch (LicenseVerificationException lve) {
				new LicenseErrorDialog(null, lve, null).setVisible(true);
				System.exit(-1);			
			}
			// One new mapping per kind, passed to the comparator in the constructor's order.
			ComparatorMapping cmConcept = new ComparatorMapping();
			ComparatorMapping cmDimension = new ComparatorMapping();
			ComparatorMapping cmMember = new ComparatorMapping();
			ComparatorMapping cmHypercube = new ComparatorMapping();
			DTSComparator dtsCompare = new DTSComparator(dts1, dts2, cmConcept, cmDimension, cmMember, cmHypercube);
			// The constructor only takes the DTSs and maps; the events are made by compare().
			dtsCompare.compare();
			Iterator i = dtsCompare.getEvents();
			while (i.hasNext()) {
				Event e = (Event)i.next();
				System.out.println(e.getNote());
			}
		}
	}

}
