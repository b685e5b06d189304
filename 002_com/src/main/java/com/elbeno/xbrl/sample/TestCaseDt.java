/*
 * Runs one dimensional-validation test: it loads a URI into a fresh container built from props,
 * validates it and throws the errors found. A caught failure sets bError, appends its class name,
 * message and, where present, its error QName to result, and stores that QName in qError so the
 * failure can be identified by name. License and initialization failures end the JVM with status
 * -1. The document, container and report are always cleared afterwards; memory is printed only
 * before loading.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.xdt.errors.XDTValidationException;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.xml.namespace.QName;

class TestCaseDt implements java.lang.Runnable{
     StringBuffer result = new StringBuffer();
     boolean bError=false;

     /**
      * Passed unchanged to the container factory on every run.
      */
     private java.util.Properties props = null;
     String      uriText;
     URI      uriF;
     boolean bShowMemoryUsage;
     int testNumber;
     int countSkiped;
     /**
      * Stays null until a caught failure sets it; on a later run it is kept unless another failure
      * replaces it.
      */
     javax.xml.namespace.QName qError;

     /**
      * The start message prints testNumber alone, while the cleanup error message prints
      * testNumber + countSkiped.
      */
     TestCaseDt(boolean bInShowMemoryUsage, int iInTestNumber,int iInCountSkiped, Properties props, String uriText) throws URISyntaxException{
         bShowMemoryUsage = bInShowMemoryUsage;
         testNumber = iInTestNumber;
         countSkiped = iInCountSkiped;
         this.props=props;
           this.uriText=uriText;
           uriF= new URI(uriText);
     }

  public void run() {
            DTSContainer container = null;
            XBRLDocument doc       = null;
          XBRLValidationReport valRep = null;

            try{
                if (bShowMemoryUsage)
                    {
                        long totalBytes = Runtime.getRuntime().totalMemory();
                        long freeBytes  = Runtime.getRuntime().freeMemory();
                        System.out.println("Test number: "+(testNumber)+" Memory at 1: T="+totalBytes+" F="+freeBytes+" U="+(totalBytes-freeBytes)+" L=\""+uriText+"\"");
                    }
                        
                container = DTSContainer.newEmptyContainer(props);
                doc=container.load(uriF);
                valRep= container.validate();
                valRep.throwExceptions();
            } catch (XDTValidationException ex1) {
                bError=true;
                result.append(" ");
                result.append(ex1.getClass().getCanonicalName());
                result.append(" ");
                result.append(ex1.getLocalizedMessage());
                result.append(ex1.getQNameError().toString());
                result.append("\n");
                qError=ex1.getQNameError();
            } catch (XBRLValidationException ex1) {
                bError=true;
                result.append(" ");
                result.append(ex1.getClass().getCanonicalName());
                result.append(" ");
                result.append(ex1.getLocalizedMessage());
                // Without an error QName, only the class name and message are appended, with no
                // newline, and qError keeps its earlier value.
                if (ex1.getQNameError()!=null)
                  {
                  result.append(ex1.getQNameError().toString());
                result.append("\n");
                qError=ex1.getQNameError();
                  }
            } catch (DTSDiscoveryException ex5) {
                bError=true;
                result.append(" ");
                result.append(ex5.getClass().getCanonicalName());
                result.append(" ");
                result.append(ex5.getLocalizedMessage());
                result.append("\n");
                // Discovery failures carry no QName here, so a fixed generic XML Schema error name
                // is recorded for them.
                qError=new QName("http://www.xbrl.org/2005/genericXmlSchemaError","XmlSchemaError");
            } catch (LicenseVerificationException ex3) {
                // A license failure stops the process without writing to result.
                ex3.printStackTrace();
                System.exit(-1);
            } catch (XBRLInitializationException ex4) {
                ex4.printStackTrace();
                System.exit(-1);
            }
            // clear all
            try {
                // If one clear throws, the later ones are skipped; the Throwable is caught so run
                // still ends normally.
                if (doc!=null)
                    doc.clear();
                if (container!=null)
                    container.clear();
                if (valRep!=null)
                    valRep.clear();
            } catch (Throwable t) {
                System.out.println("Exception thrown during memory cleanup on test #"+(testNumber+countSkiped)+"!");
            }
            // Nulling the locals releases the cleared objects once run returns.
            container=null;
            doc=null;
            valRep=null;
        }

  }
