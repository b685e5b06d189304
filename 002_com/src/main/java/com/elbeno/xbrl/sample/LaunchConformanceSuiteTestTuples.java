/*
 * A command-line runner for an XBRL conformance suite that adds a separate pass for instance
 * documents. It parses -f, -m and -x, reads the suite index with Saxon, and resolves each testcase
 * and then each variation's readMeFirst data file. A variation matching the -x regex is counted as
 * skipped; every other variation is loaded into a new DTSContainer. When the loaded document is an
 * XBRLInstance, it is first validated on its own by a processor given 32 through
 * setWhatToValidate, and then by a second processor with no document argument. Any caught
 * exception marks the variation as failed, and that outcome is compared with result/@expected to
 * count OK and error results, which are printed with the elapsed time.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.xpath.XPathEvaluator;

/**
 * This program is a sample of use of <i>IHR-XBRL</i> API. Intend to be a
 * simular program to the component  LaunchConformanceSuite
 *
 */
public class LaunchConformanceSuiteTestTuples {
    /**
     * Exits with status -1, so a missing value after -f or -x is never read past the end of args;
     * the message names LaunchConformanceSuite.
     */
    public static void usage() {
        System.out
                .println("Usage: LaunchConformanceSuite {-f {Conformance suite file}} [-m] [-x {exclusion pattern}]");
        System.exit(-1);
    }

    public static void main(String[] args) {
        try {
            String confSuiteFile = null;
            String excludePatterns = null;
            boolean bShowMemoryUsage = false;
            int countError = 0;
            int countOk = 0;
            int countSkiped = 0;
            int testNumber = 0;

            // Unrecognised arguments are ignored, and a repeated -f or -x keeps its last value.
            for (int i = 0; i < args.length; i++) {
                if ("-f".equals(args[i])) {
                    if (i + 1 >= args.length) {
                        usage();
                    }
                    i++;
                    confSuiteFile = args[i];
                } else if ("-m".equals(args[i])) {
                    bShowMemoryUsage = true;
                } else if ("-x".equals(args[i])) {
                    if (i + 1 >= args.length) {
                        usage();
                    }
                    i++;
                    excludePatterns = args[i];
                }
            }
            if (confSuiteFile == null) {
                usage();
            }

            Configuration conf = new Configuration();
            XPathEvaluator xp = new XPathEvaluator(conf);
            StreamSource fs = new StreamSource(new File(confSuiteFile));
            DocumentInfo info = conf.buildDocument(fs);

            // Get all the test cases
            long now = System.currentTimeMillis();
            // resolve-uri resolves each testcase's uri against that element's base URI and yields
            // URI items, which are cast one by one below.
            @SuppressWarnings("rawtypes")
            List lst = (List) xp
                    .evaluate(
                            "for $i in testcases/testcase return resolve-uri($i/@uri,base-uri($i))",
                            info, XPathConstants.NODESET);
            @SuppressWarnings({ "rawtypes", "unchecked" })
            Iterator iter = lst.iterator();

            // For each test case
            while (iter.hasNext()) {
                URI uri = (URI) iter.next();
                InputStream tcStream = uri.toURL().openStream();
                StreamSource fstc = new StreamSource(tcStream);
                // The system id becomes the tree's base URI, which the data-path expression below
                // resolves against.
                fstc.setSystemId(uri.toString());
                DocumentInfo tcDoc;
                try {
                    // The tree is fully built before the stream closes, so the variation queries
                    // can run on tcDoc after the stream is gone.
                    tcDoc = conf.buildDocument(fstc);
                } finally {
                    tcStream.close();
                }
                @SuppressWarnings({ "rawtypes", "unchecked" })
                List vars = (List) xp.evaluate("/testcase/variation", tcDoc,
                        XPathConstants.NODESET);
                @SuppressWarnings("rawtypes")
                Iterator iterVars = vars.iterator();

                // For each variation
                while (iterVars.hasNext()) {
                    NodeInfo var = (NodeInfo) iterVars.next();
                    String varF = (String) xp
                            .evaluate(
                                    "for $i in data/*[@readMeFirst = true()] return resolve-uri($i,base-uri($i))",
                                    var, XPathConstants.STRING);

                    // The whole resolved URI must match: ".*300.*" skips any URI containing 300,
                    // whereas "300" alone skips nothing.
                    if (excludePatterns != null
                            && varF.matches(excludePatterns)) {
                        countSkiped++;
                        continue;
                    }
                    // Counts only variations that run, so the number in memory output excludes
                    // skipped ones.
                    testNumber++;
                    StringBuffer result = new StringBuffer();
                    boolean bError = false;
                    DTSContainer dts = null;

                    try {
                        if (bShowMemoryUsage) {
                            long total = Runtime.getRuntime().totalMemory();
                            long free = Runtime.getRuntime().freeMemory();
                            System.out.println("Test number: " + testNumber
                                    + " Memory at 1: T=" + total + " F=" + free
                                    + " U=" + (total - free));
                        }

                        dts = DTSContainer.newEmptyContainer();
                        // A URISyntaxException here escapes the per-variation catches and ends the
                        // whole run through the outer handler.
                        URI uriF = new URI(varF);
                        XBRLDocument doc = dts.load(uriF);

                        // Only an instance gets the extra pass; an exception from it jumps
                        // straight to the catches and skips the second validation below.
                        if (doc instanceof XBRLInstance) {
                            // Validate the instance document on its own first
                            XBRLCoreProcessor proc = XBRLCoreProcessor.create(dts);
                            // Passes 32 to setWhatToValidate, and then validates with the loaded
                            // document as the argument.
                            proc.setWhatToValidate(32);
                            XBRLValidationReport report = proc.validate(doc);
                            report.throwExceptions();
                            report.inconsistenciesAsExceptions();
                        }
                        
                        // A second, separate processor validates with no document argument; this
                        // is the only pass for documents that are not instances.
                        XBRLCoreProcessor proc = XBRLCoreProcessor.create(dts);
                        XBRLValidationReport report = proc.validate();
                        report.throwExceptions();
                        report.inconsistenciesAsExceptions();
                    } catch (XBRLRuntimeException e) {
                        bError = true;
                        result.append(" ");
                        result.append(e.getClass().getCanonicalName());
                        result.append(" ");
                        result.append(e.getLocalizedMessage());
                        result.append("\n");
                    } catch (XBRLValidationException e) {
                        bError = true;
                        result.append(" ");
                        result.append(e.getClass().getCanonicalName());
                        result.append(" ");
                        result.append(e.getLocalizedMessage());
                        result.append("\n");
                    } catch (DTSDiscoveryException e) {
                        bError = true;
                        result.append(" ");
                        result.append(e.getClass().getCanonicalName());
                        result.append(" ");
                        result.append(e.getLocalizedMessage());
                        result.append("\n");
                    }
                    // Clearing and dropping the container before the next variation keeps its
                    // documents from being held across iterations.
                    dts.clear();
                    dts = null;
                    String strRes = (String) xp.evaluate("result/@expected",
                            var, XPathConstants.STRING);
                    
                    // Case-insensitive outcome table: expected invalid with an error, or valid
                    // without one, counts as OK; the opposite pairs, and any other or missing
                    // expected value, count as errors.
                    if ("invalid".equalsIgnoreCase(strRes) && bError) {
                        countOk++;
                    } else if ("invalid".equalsIgnoreCase(strRes) && !bError) {
                        countError++;
                    } else if ("valid".equalsIgnoreCase(strRes) && bError) {
                        countError++;
                    } else if ("valid".equalsIgnoreCase(strRes) && !bError) {
                        countOk++;
                    } else {
                        countError++;
                    }
                    if (bShowMemoryUsage) {
                        // Finalizing and collecting before the second reading shows the memory
                        // still held after the container was cleared.
                        System.runFinalization();
                        System.gc();
                        long total = Runtime.getRuntime().totalMemory();
                        long free = Runtime.getRuntime().freeMemory();
                        System.out.println("Test number: " + testNumber
                                + " Memory at 2: T=" + total + " F=" + free
                                + " U=" + (total - free));
                    }
                } // end for each variation
            } // end for each test case

            long now2 = System.currentTimeMillis();
            // Integer division truncates, so 2999 ms prints as 2s.
            System.out.println("Total execution time " + ((now2 - now) / 1000)
                    + "s");
            System.out.println(" Count of errors: " + countError);
            System.out.println(" Count of OK: " + countOk);
            System.out.println(" Count of skipped: " + countSkiped);
        } catch (XPathException e) {
            e.printStackTrace();
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Reached both after a normal run and after a caught failure, so the exit status is 0 in
        // both cases.
        System.exit(0);
    }

}
