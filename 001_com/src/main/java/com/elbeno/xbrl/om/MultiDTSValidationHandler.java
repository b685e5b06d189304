package com.elbeno.xbrl.om;

import com.elbeno.xbrl.om.instance.XBRLInstance;

/**
 * Interface to implement source file handlers for the multi DTS
 * validation service.
 */
public interface MultiDTSValidationHandler
{
  /**
   * instanceIn is null when loading failed before an instance existed.
   */
  public void processReport(XBRLInstance instanceIn, XBRLValidationReport report);
}
