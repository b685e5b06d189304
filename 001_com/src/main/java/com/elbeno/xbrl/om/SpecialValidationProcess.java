package com.elbeno.xbrl.om;

import com.elbeno.xbrl.om.errors.XBRLValidationException;

/**
 * Interface defining processing for special validation processes that do
 * not fit classification or validation.
 *
 */

public interface SpecialValidationProcess
{
  /**
   * Apply an special transformation defined in the process.
   *
   * @param in    The input for the transformation method
   * @return The transformed output
   * @throws XBRLValidationException An exception processing the transformation.
   */
  public Object[] processImpl(Object[] in) throws XBRLValidationException;
}
