package com.elbeno.xbrl.om;

import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

/**
 * create may fail on license verification, validation or initialization. Its failures surface as
 * checked exceptions.
 */
public interface XBRLProcessorFactory
{
   /**
    * This method creates one instance of the XBRL Validation Processor
    */
   public XBRLPlugInProcessor create() throws LicenseVerificationException, XBRLValidationException, XBRLInitializationException;
   
   /**
    * Supplies the DTS that created processors work against.
    */
   public void setDTSContainer(DTSContainer theDTS);

   /**
    * This method return the processor's name
    * 
    * @return String
    */
   public String getProcessorName();

   /**
    * This method return the processor's description
    * 
    * @return String
    */
   public String getProcessorDescription();

   /**
    * This method register the static functions and libraries if needed
    */
	public void registerProcessorStatic();
}
