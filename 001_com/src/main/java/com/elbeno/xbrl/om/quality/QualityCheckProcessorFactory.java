/*
 * Connects the quality processor to the generic processor factory, delegating creation,
 * description and static registration to QualityProcessor.
 */
package com.elbeno.xbrl.om.quality;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

/**
 * 
 * Factory for this processor.
 * 
 */
public class QualityCheckProcessorFactory extends XBRLProcessorFactoryBase {

  @Override
  public QualityProcessor create() throws LicenseVerificationException, XBRLValidationException {
    // Reuses the processor already registered on theDTS, returns null for a null DTS, and passes
    // license failures up.
    return QualityProcessor.create( theDTS );
  }

  @Override
  public String getProcessorDescription() {
    return QualityProcessor.getDescriptionStatic();
  }

  @Override
  public String getProcessorName() {
    // Same value as QualityProcessor.PROCESSORNAME.
    return "CHTQ";
  }

  @Override
  public void registerProcessorStatic() {
    QualityProcessor.registerProcessorStatic();
  }

}
