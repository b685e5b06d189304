package com.elbeno.xbrl.om.quality;

import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;

/**
 * 
 * A Quality Check is a validation rule to be implemented on an implementation of {@link QualityCheckProviderLibrary}
 *
 * @param <T> the Kind of processor this quality check can work on
 *
 */
public interface QualityCheck<T extends XBRLPlugInProcessor> {
  /**
   * 
   * A short name of the quality check, used for external reference, for instance "R304"
   * 
   * @return the rule code
   * 
   */
  public String getRuleCode();

  /**
   * 
   * A short description of this quality check. For example
   * "Phase any dimension qualifier to Non-numeric facts"
   * 
   * @return the rule name
   * 
   */
  public String getRuleName();

  /**
   * Returns a description of the quality check
   * 
   * @return the quality check description
   */
  public String getRuleDescription();

  /**
   * Perform the validation, if the processor does not match, can be <code>null</code>
   * 
   * @param p
   *          the processor to validate
   * @return the resulting report
   */
  public XBRLValidationReport validate( T p );

  /**
   * 
   * Gets the state of the enabled rule.
   * 
   * 
   * @return the state of the enabled rule.
   */
  public boolean isEnabled();

  /**
   * 
   * Return if this rule is enabled by default, or negatedly, if this is an exceptional rule, that is only it is disabled
   * when the DTS needs it
   * 
   * 
   * @return <code>true</code> if this is an ordinary rule, <code>false</code> if this rule is enabled only in special cases
   */
  public boolean isDefaultEnabled();

  /**
   * 
   * Returns the library where this quality check belongs
   * 
   * @return the Quality Check library
   */
  public QualityCheckProviderLibrary<T> getLibrary();

  /**
   * Sets the Quality Check library where this quality check is
   * 
   * @param library
   *          the library to set
   */
  public void setLibrary( QualityCheckProviderLibrary<T> library );

  /**
   * 
   * Returns the processor where this Quality Check is working.
   * 
   * @return the DTSContainer Processor
   */
  public T getProcessor();

  /**
   * Sets the processor where this quality Check works
   * 
   * @param processor
   *          the processor to set
   */
  public void setProcessor( T processor );

}
