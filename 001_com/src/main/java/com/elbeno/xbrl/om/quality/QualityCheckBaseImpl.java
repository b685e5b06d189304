/*
 * Holds the shared state of a check that runs on QualityProcessor: the library it belongs to and
 * the processor it validates, both set from outside. Subclasses supply the rule code, names,
 * description, default state and validation.
 */
package com.elbeno.xbrl.om.quality;

/**
 * 
 * Class implementing basic functionality for Quality Checks
 * 
 */
public abstract class QualityCheckBaseImpl implements QualityCheck<QualityProcessor> {

  /** Reference to the library where this quality check is registered */
  private QualityCheckProviderLibrary<QualityProcessor> library = null;
  /** Reference to the validated processor */
  private QualityProcessor processor = null;

  /**
   * Constructor
   */
  public QualityCheckBaseImpl() {
  }

  @Override
  public final boolean isEnabled() {
    if( processor != null ) {
      // The key is the processor's base rule URI plus the rule code. A missing property falls back
      // to isDefaultEnabled(), and any stored value other than "true" (case-insensitive) reads as
      // disabled.
      String propertyKey = QualityProcessor.getPropertyKey( getRuleCode() );
      return Boolean.parseBoolean( processor.getContainer().getProperties().getProperty( propertyKey, Boolean.toString( isDefaultEnabled() ) ) );
    }
    // With no processor attached, only the default decides.
    return isDefaultEnabled();
  }

  @Override
  public final QualityCheckProviderLibrary<QualityProcessor> getLibrary() {
    return library;
  }

  @Override
  public final void setLibrary( QualityCheckProviderLibrary<QualityProcessor> library ) {
    this.library = library;
  }

  @Override
  public final void setProcessor( QualityProcessor processor ) {
    this.processor = processor;
  }

  @Override
  public final QualityProcessor getProcessor() {
    return processor;
  }

}
