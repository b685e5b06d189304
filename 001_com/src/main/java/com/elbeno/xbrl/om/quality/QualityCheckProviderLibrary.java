package com.elbeno.xbrl.om.quality;

import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;

/**
 *  A library where Quality Checks from providers are grouped for using them in the GUI, or in the registration process.
 * 
 * It is expected that a provider of Quality Checks, offer implementations of this class, named
 * 
 *  {name of provider}LibraryName
 * 
 *  Implementations may not provide code for all the processors, in this case they must throw an exception
 *
 */
public interface QualityCheckProviderLibrary<T extends XBRLPlugInProcessor> {

  
  /**
   * Provider of this Quality Check library
   * 
   * @return the Provider name
   */
  public String getProviderName();
  
  /**
   * Returns a list with the RuleCodes for the Quality Checks provided by this library.
   * 
   * @return the List of rule codes
   */
  public String[] getRuleCodes();
  
  /**
   * Gets the quality check for the given rule code
   * 
   * @param ruleCode
   *          the rule code
   * @param p
   *          the processor, can be null
   * @return the QualityCheck
   * @throws QualityCheckRuntimeException
   *           if the validation rule does not exist, or the p Is not null and the
   *           Quality Check does not work on it
   */
  public QualityCheck<T> getQualityCheck( String ruleCode, T p ) throws QualityCheckRuntimeException;

  /**
   * 
   * Tells the library to perform the validation on the processor
   * 
   * @param p The processor to validate
   * 
   * @return the report
   */
  public XBRLValidationReport validate( T p );

}
