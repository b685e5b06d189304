/*
 * Runs one validation test as a Runnable. It creates an empty DTS container from dtsProps, loads
 * uriF, validates it, and calls throwExceptions and inconsistenciesAsExceptions on the resulting
 * report. Validation, runtime and discovery failures are written into result and set bError, while
 * license or initialization failures call System.exit(-1). The kept report lets isError check an
 * error code after run, and cleanup releases the document and container, printing memory usage
 * before and after when bShowMemoryUsage is set.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.util.GeneralIterable;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.xml.namespace.QName;

class ExtensibleEnumerationTestCase implements Runnable {
	StringBuffer result = new StringBuffer();
	boolean bError = false;
	boolean bShowMemoryUsage;
	int testNumber;
	int countSkiped;

	Properties dtsProps;
	String varF;
	URI uriF;
	XBRLValidationReport report = null;

	ExtensibleEnumerationTestCase(final boolean bShowMemoryUsage, final int testNumber, final int countSkiped, final Properties dtsProps, final String fileName) throws URISyntaxException {
		this.bShowMemoryUsage = bShowMemoryUsage;
		this.testNumber = testNumber;
		this.countSkiped = countSkiped;
		this.dtsProps = dtsProps;
		this.varF = fileName;
		// Parsing the URI here makes a malformed file name fail in the constructor instead of
		// inside run.
		uriF = new URI(fileName);
	}

	public boolean isError(final QName errCode) {
		// No report exists before run or when loading failed before validate returned, so every
		// code then yields false.
		if (report == null) {
			return false;
		}
		for (final XBRLValidationException err : GeneralIterable.asIterator(report.getExceptions())) {
			if (errCode.equals(err.getQNameError())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void run() {
		DTSContainer dts = null;
		XBRLDocument doc = null;
		try {
			if (bShowMemoryUsage) {
				final long total = Runtime.getRuntime().totalMemory();
				final long free = Runtime.getRuntime().freeMemory();
				System.out.println("Test number: " + (testNumber + countSkiped) + " Memory at 1: T=" + total + " F=" + free + " U=" + (total - free) + " L=\"" + varF + "\"");
			}

			dts = DTSContainer.newEmptyContainer(dtsProps);
			doc = dts.load(uriF);
			// Assigning report before throwExceptions keeps it available to isError even when its
			// problems are thrown here.
			report = dts.validate();
			report.throwExceptions();
			report.inconsistenciesAsExceptions();
		} catch (final XBRLValidationException e) {
			bError = true;
			result.append(" ");
			result.append(XBRLValidationException.documentException(e));
			result.append("\n");
		} catch (final XBRLRuntimeException e) {
			bError = true;
			result.append(" ");
			result.append(XBRLValidationException.documentException(e));
			result.append("\n");
		} catch (final DTSDiscoveryException e) {
			bError = true;
			result.append(" ");
			result.append(XBRLValidationException.documentException(e));
			result.append("\n");
		} catch (final LicenseVerificationException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (final XBRLInitializationException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		// Kept in a separate try so a cleanup failure is only printed and never propagates; it
		// runs whether or not a failure was recorded.
		try {
			if (doc != null) {
				doc.clear();
			}
			if (dts != null) {
				dts.clear();
			}
		} catch (final Throwable e) {
			System.out.println("Exception thrown during memory cleanup on test #" + (testNumber + countSkiped) + "!");
		}
		doc = null;
		dts = null;
		if (bShowMemoryUsage) {
			System.gc();
			final long total = Runtime.getRuntime().totalMemory();
			final long free = Runtime.getRuntime().freeMemory();
			System.out.println("Test number: " + (testNumber + countSkiped) + " Memory at 2: T=" + total + " F=" + free + " U=" + (total - free));
		}
	}
}
