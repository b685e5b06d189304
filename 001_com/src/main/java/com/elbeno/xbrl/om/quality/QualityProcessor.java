package com.elbeno.xbrl.om.quality;

import com.elbeno.xbrl.gui.basic.AppContext;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.DTSContainerPropertiesHelper;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.util.InitializeInThread;
import com.rs.lic.LicenseVerificationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * 
 * Plugin to process Quality Checks
 *
 */
public class QualityProcessor implements XBRLPlugInProcessor {

  public static final String PROCESSORNAME = "CHTQ";

  /**
   * Interface that the GUI looks to determine that must get this processor
   * 
   * 
   */
  public interface EnableQualityProcessorInGUI {

  }

  /** Reference to the DTS where this processor is registered */
  private DTSContainer theValidatedDTS = null;
  /** Cache for the last validation report */
  private XBRLValidationReport cacheLastValidationReport = null;

  /** List of Quality Check libraries in registration order */
  private static LinkedList<QualityCheckProviderLibrary<QualityProcessor>> providersInRegistrationOrder = new LinkedList<>();
  /** FRTA Processor Property registration URI */
  private static final String QualityProcessorBaseRuleURI = "http://reportingstandard.com/QualityProcessor/";
  /** Status for processor initialization */
  private static final InitializeInThread initializationStatus;

  static {
    // Rule libraries are collected on a background thread at class load. The paths below that read
    // or clear providersInRegistrationOrder wait on initializationStatus first.
    initializationStatus = new InitializeInThread( new FRTACollectRules() );
    initializationStatus.start();
  }

  /**
   * Loads library class names from every manifest on the classpath, then from the
   * qualitychecks.factories system property. Both are comma-separated, and tokens are used
   * untrimmed. A name listed twice is instantiated twice.
   */
  private static class FRTACollectRules implements InitializeInThread.Initializable {

    @Override
    public void initialize() throws Exception {
      try {
        // Walk every processors manifest found in the classpath
        Enumeration<URL> en = ClassLoader.getSystemClassLoader().getResources( "RSXBRLMANIFEST/xbrlprocessors.properties" );
        while( en.hasMoreElements() ) {
          Properties props = new Properties();
          InputStream in = en.nextElement().openStream();
          try {
            props.load( in );
            String providers = props.getProperty( "qualitychecks-factories" );
            if( providers != null ) {
              StringTokenizer t = new StringTokenizer( providers, "," );
              while( t.hasMoreTokens() )
                registerQualityCheckFactory( t.nextToken() );
            }
          }
          finally {
            // Closed even when loading or registering throws.
            in.close();
          }
        }
      }
      catch( IOException e ) {
        // An unreadable manifest ends collection, so the system property list is never read. A
        // registration failure is not caught here and propagates as it is.
        throw new XBRLInitializationException( String.format( Messages.getString( "QualityProcessor.IOException.ReadingProcessorProperties" ), e.getMessage() ) );
      }

      // Now register the libraries from the system property if it exists
      String providers = System.getProperty( "qualitychecks.factories" );
      // Without the property, only the manifest libraries are used.
      if( providers == null )
        return;
      StringTokenizer t = new StringTokenizer( providers, "," );
      while( t.hasMoreTokens() )
        registerQualityCheckFactory( t.nextToken() );
    }

  }

  /**
   * Registers a new Quality Check Factory
   * 
   * @param classname
   *          class name of the processor factory
   * @throws XBRLInitializationException
   *           if it cannot be loaded
   */
  public static void registerQualityCheckFactory( String classname ) throws XBRLInitializationException {
    // Needs a public no-argument constructor. A class that does not implement
    // QualityCheckProviderLibrary fails with ClassCastException, but the type argument is not
    // checked.
    try {
      @SuppressWarnings( "unchecked" )
      QualityCheckProviderLibrary<QualityProcessor> factory = (QualityCheckProviderLibrary<QualityProcessor>) Class.forName( classname ).newInstance();
      // Appending keeps registration order, which is also the order of validation.
      providersInRegistrationOrder.add( factory );
    }
    catch( ClassNotFoundException e ) {
      throw new XBRLInitializationException( String.format( Messages.getString( "QualityProcessor.loadProcessorFactories" ), classname ), e );
    }
    catch( InstantiationException e ) {
      throw new XBRLInitializationException( String.format( Messages.getString( "QualityProcessor.loadProcessorFactories" ), classname ), e );
    }
    catch( IllegalAccessException e ) {
      throw new XBRLInitializationException( String.format( Messages.getString( "QualityProcessor.loadProcessorFactories" ), classname ), e );
    }
    catch( ClassCastException e ) {
      throw new XBRLInitializationException( String.format( Messages.getString( "QualityProcessor.loadProcessorFactories" ), classname ), e );
    }

  }

  /**
   * Constructor
   * 
   * @param newDTS
   *          the DTS for this quality checks
   * @throws LicenseVerificationException
   *           if the current license is invalid
   */
  private QualityProcessor( DTSContainer newDTS ) throws LicenseVerificationException {
    // On license failure, waits for collection to finish before clearing the list, so the
    // collector cannot refill it afterwards. An interrupt there is ignored. The cleared list
    // leaves no libraries for later processors.
    try {
      Platform.getVerifier().verifyFeature( "TX",
          "The supplied license does not Quality Check XBRL Taxonomy validation. Contact Example Vendor sales at http://www.vendor.example" );
    }
    catch( LicenseVerificationException e ) {
      try {
        // Waits initialization to bring back resources
        initializationStatus.waitInitialization();
      }
      catch( InterruptedException e1 ) {
      }
      // Clears processors on static register, releases resources all loaded for classes
      providersInRegistrationOrder.clear();
      throw e;
    }

    // Static registration runs once; later processors skip it.
    if( !DTSContainerPropertiesHelper.isProcessorRegistered( PROCESSORNAME ) )
      registerProcessorStatic();
    this.theValidatedDTS = newDTS;
    // Registering on newDTS lets create() return this same instance for that DTS later.
    newDTS.registerProcessor( PROCESSORNAME, this );
  }

  /**
   * Makes Quality Process registration on all static objects
   */
  public static void registerProcessorStatic() {

    String required[] = { "XBRL21Core" };
    DTSContainerPropertiesHelper.registerProcessor( PROCESSORNAME, Messages.getString( "FRTAPROCESSORNAMEONGUIS" ), Messages.getString( "FRTAPROCESSORNAMEONGUIS_TOOLTIP" ), required );

    // Wait initialization to know all quality Checks were registered
    try {
      // All libraries must be collected before their rule properties are added below.
      initializationStatus.waitInitialization();
    }
    catch( InterruptedException e1 ) {
      throw new RuntimeException( "Errors during the processor initialization", e1 );
    }

    // Adds one property per rule code, taking libraries in registration order.
    for( QualityCheckProviderLibrary<QualityProcessor> factory : providersInRegistrationOrder )
      for( String rulecode : factory.getRuleCodes() )
        registerQualityCheck( rulecode, factory );

  }

  private static void registerQualityCheck( String ruleCode, QualityCheckProviderLibrary<QualityProcessor> factory ) {
    // Fetched with no processor, so a QualityCheckBaseImpl check reports its default state. An
    // unknown code makes the library throw QualityCheckRuntimeException.
    final QualityCheck<QualityProcessor> qc = factory.getQualityCheck( ruleCode, null );
    DTSContainerPropertiesHelper.addProperty( PROCESSORNAME, getPropertyKey( qc.getRuleCode() ), factory.getProviderName() + " " + qc.getRuleCode() + ": " + qc.getRuleName(),
        qc.getRuleDescription(), Boolean.toString( qc.isEnabled() ), qc.isDefaultEnabled() ? "true" : "false", qc.isDefaultEnabled() ? "false" : "true" );
  }

  /**
   * Returns a key that is to be used in saving the state of a rule check
   * 
   * @param ruleCode
   *          the rule code of the quality check
   * @return the property key
   */
  public static String getPropertyKey( final String ruleCode ) {
    // Two libraries using the same rule code share one key and therefore one enabled state.
    return QualityProcessorBaseRuleURI + ruleCode;
  }

  /**
   * 
   * Returns a quality processor object for the given DTS, if it exists in DTS return the registered one.
   * 
   * @param dts
   *          the DTS where this process is to work
   * @return the processor object
   * @throws LicenseVerificationException
   *           if the license was invalid
   */
  public static QualityProcessor create( DTSContainer dts ) throws LicenseVerificationException {
    // A null DTS gives null rather than an exception.
    if( dts == null )
      return null;
    // Reuses the processor already registered under PROCESSORNAME.
    QualityProcessor theFT = (QualityProcessor) dts.getProcessor( PROCESSORNAME );
    if( theFT != null )
      return theFT;
    return new QualityProcessor( dts );
  }

  @Override
  public XBRLValidationReport validate() {

    // If any root document is an instance, nothing runs and the result is null.
    for( URI DocumentUri : theValidatedDTS.getRootURIs() )
      if( theValidatedDTS.cacheGet( DocumentUri ) instanceof XBRLInstance )
        return null;

    try {
      // Waits so that every library is present before validating.
      initializationStatus.waitInitialization();
    }
    catch( InterruptedException e1 ) {
      throw new RuntimeException( "Errors during the processor initialization", e1 );
    }

    XBRLValidationReport r = new XBRLValidationReport( getContainer() );
    // Library reports are merged in registration order.
    for( QualityCheckProviderLibrary<QualityProcessor> smqf : providersInRegistrationOrder )
      r.merge( smqf.validate( this ) );
    cacheLastValidationReport = r;
    return r;
  }

  @Override
  public XBRLValidationReport validate( XBRLDocument doc ) {
    if( doc instanceof XBRLInstance )
      return null;
    // Every non-instance document gets the whole-DTS report. It is computed once and kept until
    // clear().
    if( cacheLastValidationReport != null )
      return cacheLastValidationReport;
    return validate();
  }

  @Override
  public String getName() {
    return PROCESSORNAME;
  }

  @Override
  public String getDescription() {
    return getDescriptionStatic();
  }

  public static String getDescriptionStatic() {
    return Messages.getString( "FRTAPROCESSORNAMEONGUIS_TOOLTIP" );
  }

  @Override
  public void configure( Properties config ) {
  }

  @Override
  public boolean isHidden() {
    // Visible only when the running application implements EnableQualityProcessorInGUI.
    return AppContext.getApplication() instanceof EnableQualityProcessorInGUI == false;
  }

  @Override
  public void clear() {
    // After this, getContainer returns null.
    theValidatedDTS = null;
    cacheLastValidationReport = null;
  }

  @Override
  public DTSContainer getContainer() {
    return theValidatedDTS;
  }

}
