/*
 * Loads an XBRL instance from a local file stream into a DTS container built from a set of
 * properties, then validates it and turns any errors into exceptions. Discovery, license,
 * initialization and validation exceptions are each caught and printed with their stack trace; IO,
 * URI syntax and Saxon exceptions are not caught and leave main. The try-with-resources block
 * closes the file stream once loading and validation end, whether they succeed or throw.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.SaxonApiException;

public class StreamSourceXBRL {

  public static void main(String[] args) throws URISyntaxException, IOException, SaxonApiException {
    DTSContainer container;


    // The file name is relative to the working directory; a missing file throws
    // FileNotFoundException, which is an IOException and leaves main uncaught.
    try (FileInputStream fis=new FileInputStream("GPB_NewDate.xbrl")) {

      StreamSource source = new StreamSource(fis);


      Properties props=new Properties();
      props.setProperty(

        "http://www.reportingstandard.com/properties/always_add_ref_2006_02_27_schema_to_DTS","true");
      
      /*
       * Processors to run, in sequence.
       */
      props.setProperty(
        "http://www.reportingstandard.com/properties/processors-sequence","XBRL21Core XBRLDimensions");
      // Set the log level property
      props.setProperty(

        "http://www.reportingstandard.com/properties/log-level","DEBUG");
      

      // The properties are handed to the factory here, so every setting must be in place before
      // this call.
      container = DTSContainer.newEmptyContainer(props);

      // The system id must be set before load: a stream source has no location of its own, and
      // JAXP uses the system id as the base for resolving relative references in the document.
      source.setSystemId("http://taxonomies.example/myInstanceDocument.xbrl");

      /*
       * Load the input stream, using our systemId. The systemId only names
       * the document; the content is read from the stream.
       */
      System.out.println("DTSDiscover process");
      container.load(source);

      /*
       * Validate the loaded container and throw any errors found.
       */
      container.validate().throwExceptions();
      
    } catch (DTSDiscoveryException ex) {
      System.out.println("DTSDiscovery Exceptions:");
      ex.printStackTrace();
    } catch (LicenseVerificationException ex) {
      System.out.println("License verification exceptions:");
      ex.printStackTrace();
    } catch (XBRLInitializationException ex) {
      // Initialization failures print only the stack trace, with no header line.
      ex.printStackTrace();
    } catch (XBRLValidationException ex) {
      System.out.println(" Instance Validation Exceptions:");
      ex.printStackTrace();
    }
  }
}
