/*
 * Runs one conformance test: it loads a document URI into a fresh DTS container, validates it, and
 * turns validation, runtime and discovery failures into a line of text in result, setting bError.
 * License or initialization failures end the whole JVM with status -1. After every run the
 * document, container and report are cleared and dropped. When bShowMemoryUsage is set, heap
 * figures are printed before loading and again after a garbage collection, so memory left behind
 * by one test can be seen.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

class TestCase implements java.lang.Runnable{
  /**
   * Each caught failure appends one line: a space, the text from
   * XBRLValidationException.documentException, then a newline. A run catches at most one failure,
   * but a second call to run on the same object appends to the same buffer.
   */
  StringBuffer result = new StringBuffer();
  boolean bError=false;
  boolean     bShowMemoryUsage;
  /**
   * Messages print testNumber + countSkiped, so test 5 with 2 skipped shows "Test number: 7".
   */
  int testNumber;
  int countSkiped;
  Properties  dtsProps;
  String      uriText;
  URI         uriF;

  /**
   * The URI is parsed here, so malformed uriText fails at construction with URISyntaxException
   * instead of inside run.
   */
  TestCase(boolean bInShowMemoryUsage, int iInTestNumber,int iInCountSkiped, Properties inProps,String inUriText) throws URISyntaxException{
    bShowMemoryUsage = bInShowMemoryUsage;
    testNumber = iInTestNumber;
    countSkiped = iInCountSkiped;
    dtsProps=inProps;
    uriText=inUriText;
    uriF= new URI(uriText);
  }

  /**
   * Set only by the six-argument constructor; with the five-argument one it stays null.
   */
  org.apache.logging.log4j.Logger log;

  TestCase(boolean bInShowMemoryUsage, int iInTestNumber,int iInCountSkiped, Properties inProps,String inUriText, org.apache.logging.log4j.Logger log) throws URISyntaxException{
    this(bInShowMemoryUsage, iInTestNumber, iInCountSkiped, inProps, inUriText);
    this.log = log;
  }

  public void run() {
            DTSContainer container = null;
            XBRLDocument doc       = null;
            XBRLValidationReport valRep = null;

            try{
                if (bShowMemoryUsage)
                    {
                        // U is the heap in use, total minus free; for example T=100000 and F=40000
                        // print U=60000.
                        long totalBytes = Runtime.getRuntime().totalMemory();
                        long freeBytes  = Runtime.getRuntime().freeMemory();
                        System.out.println("Test number: "+(testNumber+countSkiped)+" Memory at 1: T="+totalBytes+" F="+freeBytes+" U="+(totalBytes-freeBytes)+" L=\""+uriText+"\"");
                    }
                        
                container = DTSContainer.newEmptyContainer(dtsProps);
                doc=container.load(uriF);
                valRep= container.validate();
                // Errors are thrown first; only if none are thrown does the next line turn
                // inconsistencies into exceptions as well.
                valRep.throwExceptions();
                valRep.inconsistenciesAsExceptions();
            } catch (XBRLValidationException ex1) {
                bError=true;
                result.append(" ");
                result.append(XBRLValidationException.documentException(ex1));
                result.append("\n");
            } catch (XBRLRuntimeException ex2) {
                bError=true;
                result.append(" ");
                result.append(XBRLValidationException.documentException(ex2));
                result.append("\n");
            } catch (DTSDiscoveryException ex5) {
                bError=true;
                result.append(" ");
                result.append(XBRLValidationException.documentException(ex5));
                result.append("\n");
            } catch (LicenseVerificationException ex3) {
                // No result is recorded; the process stops at once.
                ex3.printStackTrace();
                System.exit(-1);
            } catch (XBRLInitializationException ex4) {
                ex4.printStackTrace();
                System.exit(-1);
            }
            // clear all
            try {
                // Cleanup has its own try, so a failure during load still reaches it. If one clear
                // throws, the later clears are skipped, but the Throwable is caught so the memory
                // report below still runs.
                if (doc!=null)
                    doc.clear();
                if (container!=null)
                    container.clear();
                if (valRep!=null)
                    valRep.clear();
            } catch (Throwable t) {
                System.out.println("Exception thrown during memory cleanup on test #"+(testNumber+countSkiped)+"!");
            }
            // Dropping the references lets the collection below reclaim the cleared objects before
            // the second reading.
            container=null;
            doc=null;
            valRep=null;
            if (bShowMemoryUsage)
                {
                    // gc is only a request, so the second reading shows roughly what survived the
                    // test rather than an exact figure.
                    System.gc();
                    long totalBytes = Runtime.getRuntime().totalMemory();
                    long freeBytes  = Runtime.getRuntime().freeMemory();
                    System.out.println("Test number: "+(testNumber+countSkiped)+" "+
                                       "Memory at 2: T="+totalBytes+" F="+freeBytes+" U="+(totalBytes-freeBytes));
                }
    }
}
