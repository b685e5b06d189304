/*
 * Validates again on every call by delegating to the subclass's performXBRLValidation. Nothing is
 * stored, so there is no report to return, invalidation has nothing to clear and returns false,
 * and no validation is ever reported as in progress.
 */
package com.elbeno.xbrl.om;

/**
 * Implements XBRLValidation in such a way no validation is cached.
 *
 */
public abstract class NoCacheValidation implements XBRLValidation
{

  public XBRLValidationReport getValidationReport()
  {
    return null;
  }

  public XBRLValidationReport validate(XBRLPlugInProcessor processor)
  {
    return performXBRLValidation(processor);
  }

  protected abstract XBRLValidationReport performXBRLValidation(XBRLPlugInProcessor processor);

  public void invalidate()
  {
    invalidate(Direction.ALL);
  }

  public boolean invalidate(Direction direction)
  {
    return false;
  }

  public boolean isOnValidation()
  {
    return false;
  }
}
