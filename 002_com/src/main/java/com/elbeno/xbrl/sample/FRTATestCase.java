/*
 * Runs a single conformance variation. It loads the document at the variation's URI into a new DTS
 * container built from the given properties, runs core validation, and then raises the remaining
 * inconsistencies as exceptions. The outcome is stored in exceptionCode, which the caller reads
 * with getExceptionCode after run returns. The code is 0 on a pass, the discovery exception's
 * code, the last inconsistency code not ignored for this test's position in
 * LaunchFRTAConformanceSuiteXHTML.ignoreErrors, or -1 when core validation itself threw. Exception
 * details are appended to the resultText supplied by the caller.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

class FRTATestCase implements Runnable {
    /**
     * When true, run prints total, free and used heap before loading, and again after a forced
     * garbage collection.
     */
    boolean bShowMemoryUsage;
    int testNumber;
    /**
     * Added to testNumber to form the position used in printed output and in ignoreErrors lookups;
     * for example, testNumber 5 with countSkiped 2 matches entries whose first element is 7.
     */
    int countSkiped;
    Properties dtsProps;
    String varF;
    URI uriF;
    StringBuilder resultText;
    private int exceptionCode;

    public int getExceptionCode() {
        return exceptionCode;
    }

    FRTATestCase(boolean bShowMemoryUsage, int testNumber, int countSkiped, Properties dtsProps,
                 String varF, StringBuilder resultText) throws URISyntaxException {
        this.bShowMemoryUsage = bShowMemoryUsage;
        this.testNumber = testNumber;
        this.countSkiped = countSkiped;
        this.dtsProps = dtsProps;
        this.varF = varF;
        // Parsing here makes a malformed variation path fail in the constructor with
        // URISyntaxException instead of inside run.
        this.uriF = new URI(varF);
        this.resultText = resultText;
        // -1 means no failing code has been recorded yet; run() keeps it only when core
        // validation fails, and otherwise replaces it before returning normally.
        this.exceptionCode = -1;
    }

    public void run() {
        boolean bOnInconsistencies = false;
        try {
            if (bShowMemoryUsage) {
                long total = Runtime.getRuntime().totalMemory();
                long free = Runtime.getRuntime().freeMemory();
                System.out.println("Test number: "
                        + (testNumber + countSkiped) + " Memory at 1: T="
                        + total + " F=" + free + " U=" + (total - free)
                        + " L=\"" + varF + "\"");
            }
            DTSContainer dts = DTSContainer.newEmptyContainer(dtsProps);
            dts.load(uriF);

            // Core validation
            XBRLValidationReport report = dts.validate();
            // Throws before the flag is set, so a core validation failure leaves exceptionCode at
            // -1 and has its details appended to resultText.
            report.throwExceptions();
            // From here on, thrown exceptions carry the inconsistency codes
            bOnInconsistencies = true;
            report.inconsistenciesAsExceptions();

            dts.clear();
            // If we reach this point, means that no errors have been thrown
            this.exceptionCode = 0;
            
        } catch (XBRLValidationException e) {
            if (bOnInconsistencies) {
                QName inconsistencyCodes = e.getQNameError();
                // The local part of the error's QName holds numeric codes separated by commas;
                // "12, 30" yields 12 and 30 once each token is trimmed.
                String commaSeparatedCodes = inconsistencyCodes.getLocalPart();
                StringTokenizer st = new StringTokenizer(
                        commaSeparatedCodes, ",");
                while (st.hasMoreTokens()) {
                    String code = st.nextToken().trim();
                    int icode = Integer.parseInt(code);
                    boolean bIgnoreError = false;
                    // Some inconsistencies are ignored for given tests. See file
                    // LaunchFRTAConformanceSuiteXHTML.java
                    for (Object[] ignore : LaunchFRTAConformanceSuiteXHTML.ignoreErrors) {
                        if ((Integer) ignore[0] == testNumber + countSkiped
                                && icode == (Integer) ignore[1]) {
                            bIgnoreError = true;
                            break;
                        }
                    }
                    if (!bIgnoreError) {
                        // Each kept code overwrites the previous one, so when several codes
                        // survive the ignore list the last one is reported.
                        this.exceptionCode = icode;
                    }
                }
            }
            // No code left that is not ignored: treat as no error
            if (bOnInconsistencies && this.exceptionCode == -1 ) {
                this.exceptionCode = 0;
            } else {
                // Reached when core validation failed or when a code survived the ignore list;
                // only then are the exception details recorded.
                resultText.append(XBRLValidationException.documentException(e));
            }
        } catch (DTSDiscoveryException e) {
            this.exceptionCode = e.getCode();
            resultText.append(XBRLValidationException.documentException(e));
        } catch (Throwable e) {
            e.printStackTrace();
            // Any other failure ends the whole JVM with status -1 instead of returning to the
            // caller.
            System.exit(-1);
        }

        if (bShowMemoryUsage) {
            // Collecting first makes the second reading show the memory still held after the test
            // finished.
            System.gc();
            long total = Runtime.getRuntime().totalMemory();
            long free = Runtime.getRuntime().freeMemory();
            System.out.println("Test number: "
                    + (testNumber + countSkiped) + " Memory at 2: T="
                    + total + " F=" + free + " U=" + (total - free));
        }
    }

}
