/*
 * Runs one conformance test case: it loads a document from the given URI into a new DTS container,
 * validates it, and records the outcome in bError and result. Expected error codes and ignored
 * codes come from the constructor as comma-separated text. Per-test tables in
 * LaunchESEFConformanceSuiteXHTML are looked up by testNumber + countSkiped, and they decide which
 * checks are skipped and which codes are ignored. After any outcome that does not exit the JVM,
 * the document, container and report are cleared, and memory use can be logged before and after.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.util.EmptyIterator;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.logging.log4j.Logger;

class TestCaseESEF implements Runnable {
  /**
   * Gathers one line per reported problem; each line starts with a space and ends with a newline.
   */
  StringBuilder result = new StringBuilder();
  /**
   * Outcome flag read after run(); the validation-exception path overwrites it using the expected
   * and ignored codes, so it does not always mean failure.
   */
  boolean bError = false;
  boolean bShowMemoryUsage;
  int testNumber;
  /**
   * Added to testNumber to form the index used in log lines and in every static table lookup.
   */
  int countSkiped;
  Properties dtsProps;
  String varF;
  URI uriF;
  Logger log;
  
  String[] errors;
  String[] ignoreErrors;
  
  /**
   * A malformed uriText throws URISyntaxException here, before run() is ever called.
   */
  TestCaseESEF(boolean bShowMemoryUsage, int testNumber, int countSkiped, Properties dtsProps, String uriText, String error, String ignoreErrors, Logger log) throws URISyntaxException {
    this.bShowMemoryUsage = bShowMemoryUsage;
    this.testNumber = testNumber;
    this.countSkiped = countSkiped;
    this.dtsProps = dtsProps;
    this.varF = uriText;
    this.uriF = new URI(uriText);
    this.log = log;
    
    // "a,b" becomes {"a","b"}; a null argument stays null, which run() treats as "no expected
    // codes".
    this.errors = error == null ? null : error.split(",");
    this.ignoreErrors = ignoreErrors == null ? null : ignoreErrors.split(",");
    
  }

  @Override
  public void run() {

    DTSContainer dts = null;
    XBRLDocument doc = null;
    XBRLValidationReport report = null;
    long used1 = 0;

    try {
 
      // Used memory is sampled before loading so the log line after cleanup can report how much
      // was released.
      if (bShowMemoryUsage) {
        long total = Runtime.getRuntime().totalMemory();
        long free  = Runtime.getRuntime().freeMemory();
        used1 = total - free;
        log.info("Test number: " + (testNumber + countSkiped) + " Memory at 1: T=" + total + " F=" + free + " U=" + used1 + " L=\"" + varF + "\"");
      }

      // A new container for each run keeps state from being shared between test cases.
      dts = DTSContainer.newEmptyContainer(dtsProps);
      doc = dts.load(uriF);
      // The load report is checked before validate() runs, so a problem found while loading ends
      // up in the validation-exception path with report still null.
      dts.getValidationReport().throwExceptions();
      report = dts.validate();
      report.throwExceptions();
      
      // Test indexes listed in ignoreWarnings skip turning inconsistencies into exceptions.
      if (!LaunchESEFConformanceSuiteXHTML.ignoreWarnings.contains(testNumber + countSkiped))
        report.inconsistenciesAsExceptions();
      
      // Each assertion result that is not OK appends its severity and message and sets bError;
      // test indexes listed in ignoreFormulas skip this whole check.
      if (!LaunchESEFConformanceSuiteXHTML.ignoreFormulas.contains(testNumber + countSkiped))
        for (String assertionId : report.getAssertionResultIDs())
          for (XBRLAssertionResult res : report.getAssertionResult(assertionId))
            if (res.isNotOk()) {
              bError = true;
              result.append(" ");
              result.append(res.getSeverity() + " " + res.getMessage());
              result.append("\n");
            }
    } catch (XBRLValidationException e) {
      // Reaching here with report still null means the load check threw, so the container's own
      // report is used instead.
      if (report == null)
        report = dts.getValidationReport();
      // With expected codes, the test looks for their local names among the reported
      // inconsistencies.
      if ((report != null) && (errors != null)) {
        Iterator<XBRLInconsistency> iterI = report.getInconsistencies();
        HashSet<String> toFindErrors = new HashSet<String>(Arrays.asList(errors));
        boolean bOneFound = false;
        
        // Each match removes its code, so a repeated code counts once: with expected {A,B} and
        // inconsistencies A, A, B, the second A does not match and the loop stops after B empties
        // the set.
        while (!bError && !toFindErrors.isEmpty() && iterI.hasNext()) {          
          XBRLInconsistency toTest = iterI.next();
          
          QName toTestErrorQName = toTest.getQNameCode();
          
          if ((toTestErrorQName != null) && toFindErrors.remove(toTestErrorQName.getLocalPart())) {
            bOneFound = true;
            // The recorded exception is replaced by one built from the latest match, so result
            // describes that inconsistency rather than the original throw.
            e = new XBRLValidationException(524, toTest.getQNameCode(), toTest.getMessage());
          }
        }
        
        // True when at least one expected code was reported, false when none was; this overwrites
        // any earlier value.
        bError = bOneFound;
      } else {
        // This branch runs when no codes were expected or no report exists; if the ignore list
        // ends up empty, bError becomes true only when no codes were expected.
        QName[] ignoreErrors1 = LaunchESEFConformanceSuiteXHTML.conformanceInconsistencies.get(countSkiped + testNumber);
  
        List<QName> ignoreErrors = new LinkedList<>();
        
        if (ignoreErrors1 != null)
          ignoreErrors.addAll(Arrays.asList(ignoreErrors1));
        
          // These codes are given a fixed namespace, but matching below compares local names only.
          if (this.ignoreErrors != null)
            for (String ignoreError : this.ignoreErrors)
              ignoreErrors.add(new QName("https://www.esma.europa.eu/esma32-60-254_esef_reporting_manual/2023/errorcodes", ignoreError));
  
          // bError becomes true at the first inconsistency whose local part is not ignored (one
          // without a code is never ignored). With no report, it stays false.
          if (!ignoreErrors.isEmpty()) {
            bError = false;
            Iterator<XBRLInconsistency> iterI = report == null ? EmptyIterator.newInstance() : report.getInconsistencies();
  
            while (iterI.hasNext()) {
              XBRLInconsistency inconsistency = iterI.next();
              boolean bIgnore = false;
              for (QName ignoreError : ignoreErrors)
                if (inconsistency.getQNameCode() != null && ignoreError.getLocalPart().equals(inconsistency.getQNameCode().getLocalPart())) {
                  bIgnore = true;
                  break;
                }
              if (!bIgnore) {
                bError = true;
                break;
              }
            }
        } else
          bError = errors == null;
      }
      
      // The exception is written to result whatever bError ends up as.
      result.append(" ");
      result.append(XBRLValidationException.documentException(e));
      result.append("\n");
    } catch (XBRLRuntimeException e) {
      // Runtime and discovery failures always mark the test as an error.
      bError = true;
      result.append(" ");
      result.append(XBRLValidationException.documentException(e));
      result.append("\n");
    } catch (DTSDiscoveryException e) {
      bError = true;
      result.append(" ");
      result.append(XBRLValidationException.documentException(e));
      result.append("\n");
    } catch (LicenseVerificationException e) {
      // These three failures stop the whole JVM with status -1, which also ends any other running
      // test.
      e.printStackTrace();
      System.exit(-1);
    } catch (XBRLInitializationException e) {
      e.printStackTrace();
      System.exit(-1);
    } catch (NullPointerException e) {
      e.printStackTrace();
      System.exit(-1);
    }

    // A failure during cleanup is logged with the test index and swallowed, so it never changes
    // the test outcome.
    try {
      if (doc != null)
        doc.clear();
      if (dts != null)
        dts.clear();
      if (report != null)
        report.clear();
    } catch (Throwable e) {
      log.error("Exception thrown during memory cleanup on test #" + (testNumber + countSkiped) + "!");
    }

    // Dropping the references lets the garbage collection below reclaim the cleared objects.
    doc = null;
    dts = null;
    report = null;

    if (bShowMemoryUsage) {
      System.gc();

      long total = Runtime.getRuntime().totalMemory();
      long free  = Runtime.getRuntime().freeMemory();
      long used2 = total - free;
      // U2 is memory released since the first sample: 500 MB used before and 300 MB after logs 200
      // MB; a negative value means usage grew.
      log.info("Test number: " + (testNumber + countSkiped) + " Memory at 2: T=" + total + " F=" + free + " U=" + (total - free) + " U2=" + (used1 - used2));
    }
  }

}
