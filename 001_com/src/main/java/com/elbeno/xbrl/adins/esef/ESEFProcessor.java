/*
 * Runs ESEF checks for one DTS container. create() returns the single processor kept per
 * container, and validate(doc) works out which reporting-manual version applies from the container
 * property and the loaded core taxonomy namespaces, then runs every enabled rule of a static rules
 * library in parallel and merges their reports. That library is built on a background thread
 * started by the static initializer, and each path that reads it waits for it first. While inline
 * XBRL is parsed, the receiver callbacks pass each event to every enabled ix rule and record the
 * root and non-numeric fact languages. Lazily built caches of extension concepts and of line items
 * not dimensionally qualified, each guarded by its own lock, are shared with the rules, and
 * clear() drops them.
 */
package com.elbeno.xbrl.adins.esef;

import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.DTSContainerPropertiesHelper;
import com.elbeno.xbrl.om.LicensedProcessor;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyUnlicensed;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.duplicates.DuplicatesAnalyzer;
import com.elbeno.xbrl.om.ixbrl.IXBRLProcessorBase;
import com.elbeno.xbrl.om.ixbrl.IXBRLReceiver;
import com.elbeno.xbrl.om.ixbrl.elements.IX11NonNumeric;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityCheckIx;
import com.elbeno.xbrl.om.quality.QualityCheckProviderLibrary;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.om.xhtml.elements.ElemHtml;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.InitializeInThread;
import com.elbeno.xbrl.util.XBRLParallelValidation;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/*
 ************************************************************************
 *
 *  - Execute ESEF 
 * according to 
 * the specs. 
 *
 ************************************************************************
 */
public class ESEFProcessor implements XBRLPlugInProcessor, IXBRLReceiver,
		LicensedProcessor {
	/**
	 * Key under which the instance is registered in its container, and under which the license
	 * feature, the property group and the inline XBRL extension processor are registered.
	 */
	public static final String PROCESSORNAME = "ESEF";

	/**
	 * Prefix of the per-rule enable properties; getPropertyKey appends the rule code, so rule code
	 * "X" becomes this prefix followed by "X".
	 */
	private static final String ESEFProcessorBaseRuleURI = "http://reportingstandard.com/ESEFProcessor/";

	/**
	 * Arcrole URI looked up by getWiderNarrowerArcroleType.
	 */
	public static final String widerNarrower = "http://www.esma.europa.eu/xbrl/esef/arcrole/wider-narrower";

	/**
	 * Returned by getEsmaLineItemsNotDimensionalyQualifiedRole only when the 2017 flag is set; the
	 * next URI serves the 2019 to 2021 flags and getLineItemsNotDimensionallyQualified.
	 */
	public static String esmaLineItemsNotDimensionalyQualifiedRole2017 = "http://www.esma.europa.eu/xbrl/esef/role/esef_role-999999";
	public static String esmaLineItemsNotDimensionalyQualifiedRole = "http://www.esma.europa.eu/xbrl/role/cor/esef_role-999999";

	public static String esmaBlockDefaultUseOfLineItemsSegment = "http://www.esma.europa.eu/xbrl/role/ext/BlockDefaultUseOfLineItemsSegment";
	public static String esmaBlockDefaultUseOfLineItemsScenario = "http://www.esma.europa.eu/xbrl/role/ext/BlockDefaultUseOfLineItemsScenario";

	public static String esmaDefaultsRole = "http://www.esma.europa.eu/xbrl/esef/role/ifrs-dim_role-990000";
	public static String esmaDefaultsRole2020and2021 = "http://www.esma.europa.eu/xbrl/role/cor/ifrs-dim_role-990000";

	/**
	 * Returns the newer defaults role only when a 2019, 2020 or 2021 flag is set and the DTS
	 * actually uses that role; with the 2021 flag set but the role unused, the older URI comes
	 * back. Reads dts, so it needs a container that clear() has not dropped.
	 */
	public String getEsmaDefaultsRole() {
		boolean default2020Used = dts.isRoleTypeUsed(esmaDefaultsRole2020and2021);
		if ((bIsValidating2021 || bIsValidating2020 || bIsValidating2019)
				&& default2020Used)
			return esmaDefaultsRole2020and2021;
		else
			return esmaDefaultsRole;
	}

	/**
	 * Returns null when no version flag is set, so callers must allow for null. At most one flag
	 * is true at a time, because each is set by comparing the same property with a different
	 * constant.
	 */
	public String getEsmaLineItemsNotDimensionalyQualifiedRole() {
		if (bIsValidating2019 || bIsValidating2020 || bIsValidating2021)
			return esmaLineItemsNotDimensionalyQualifiedRole;
		else if (bIsValidating2017)
			return esmaLineItemsNotDimensionalyQualifiedRole2017;
		else
			return null;
	}

	/**
	 * Tells whether a concept comes from the ESEF / IFRS taxonomies or from an extension
	 */
	public static enum ConceptSource {
		/**
		 * Result of getConceptSource: ESEF for the core, IFRS and listed technical namespaces,
		 * EXTENSION for all others.
		 */
		ESEF, EXTENSION
	}

	/**
	 * Returns the ESEF processor registered in the container, creating and registering a new one if needed.
	 */
	public static ESEFProcessor create(DTSContainer container) throws LicenseVerificationException,
			XBRLValidationException {
		// A null container yields null instead of an exception.
		if (container == null) return null;
		// The constructor registers itself under PROCESSORNAME, so every later call for the same
		// container returns that first instance.
		ESEFProcessor processor = (ESEFProcessor) container.getProcessor(PROCESSORNAME);
		if (processor != null) return processor;
		processor = new ESEFProcessor(container);
		// These flags come from the property alone; validate(doc) recomputes them and also
		// requires the matching core namespace to be loaded.
		String versionProperty = container.getProperties().getProperty(ESEF_VERSION);
		processor.bIsValidating2017 = ESEF_VERSION_DEC182017.equals(versionProperty);
		processor.bIsValidating2019 = ESEF_VERSION_JUL122019.equals(versionProperty);
		processor.bIsValidating2020 = ESEF_VERSION_DEC072020.equals(versionProperty);
		processor.bIsValidating2021 = ESEF_VERSION_NOV302021.equals(versionProperty);
		return processor;
	}

	/**
	 * Classifies by namespace only. The two regex helpers accept any release of the core or IFRS
	 * full taxonomy, while the technical, dimensions and LEI namespaces must match exactly; any
	 * other namespace counts as an extension.
	 */
	public static ConceptSource getConceptSource(QName name) {
		String namespace = name.getNamespaceURI();
		if (isESMANamespace(namespace) || isIFRSNamespace(namespace)
				|| namespace.equals("http://www.esma.europa.eu/taxonomy/ext/technical")
				|| namespace.equals("http://xbrl.org/2005/xbrldt")
				|| namespace.equals("http://www.xbrl.org/taxonomy/int/lei/2018-11-01")
				|| namespace.equals("http://www.xbrl.org/taxonomy/int/lei/2020-07-02"))
			return ConceptSource.ESEF;
		else
			return ConceptSource.EXTENSION;
	}

	public static boolean isESMANamespace(String namespace) {
		// String.matches must cover the whole string, so the date segment may be any NNNN-NN-NN
		// digits, but a trailing slash or suffix makes the match fail.
		return namespace.matches("http://www\\.esma\\.europa\\.eu/taxonomy/[0-9]{4}-[0-9]{2}-[0-9]{2}/esef_cor");
	}

	public static boolean isESEFAllNamespace(String namespace) {
		// Same pattern as isESMANamespace, but for the esef_all entry point.
		return namespace.matches("http://www\\.esma\\.europa\\.eu/taxonomy/[0-9]{4}-[0-9]{2}-[0-9]{2}/esef_all");
	}

	public static boolean isIFRSNamespace(String namespace) {
		return namespace.matches("http://xbrl\\.ifrs\\.org/taxonomy/[0-9]{4}-[0-9]{2}-[0-9]{2}/ifrs-full");
	}
	
	/**
	 * Core namespaces per release. They are used both to detect which release is loaded and to
	 * build the hypercube and placeholder QNames.
	 */
	public static final String ESEF_COR_NAMESPACE_2017 = "http://www.esma.europa.eu/taxonomy/2017-03-31/esef_cor" ;
	public static final String ESEF_COR_NAMESPACE_2019 = "http://www.esma.europa.eu/taxonomy/2019-03-27/esef_cor" ;
	public static final String ESEF_COR_NAMESPACE_2020 = "http://www.esma.europa.eu/taxonomy/2020-03-16/esef_cor" ;
	public static final String ESEF_COR_NAMESPACE_2021 = "http://www.esma.europa.eu/taxonomy/2021-03-24/esef_cor" ;
	
	/**
	 * Local names joined with the core namespaces above to form version-specific concept QNames.
	 */
	private static final String LINE_ITEMS_NOT_DIMENSIONALLY_QUALIFIED = "LineItemsNotDimensionallyQualified";
	private static final String LINE_ITEMS_NOT_DIMENSIONALLY_QUALIFIED_PLACEHOLDER = "LineItemsNotDimensionallyQualifiedPlaceholder";
	/**
	 * Hypercube QNames; getLineItemsNotDimensionallyQualified picks one by version flag and falls
	 * back to older releases.
	 */
	public static final QName LineItemsNotDimensionallyQualifiedHypercube2017 = new QName (ESEF_COR_NAMESPACE_2017, LINE_ITEMS_NOT_DIMENSIONALLY_QUALIFIED) ;
	public static final QName LineItemsNotDimensionallyQualifiedHypercube2019 = new QName (ESEF_COR_NAMESPACE_2019, LINE_ITEMS_NOT_DIMENSIONALLY_QUALIFIED) ;
	public static final QName LineItemsNotDimensionallyQualifiedHypercube2020 = new QName (ESEF_COR_NAMESPACE_2020, LINE_ITEMS_NOT_DIMENSIONALLY_QUALIFIED) ;
	public static final QName LineItemsNotDimensionallyQualifiedHypercube2021 = new QName (ESEF_COR_NAMESPACE_2021, LINE_ITEMS_NOT_DIMENSIONALLY_QUALIFIED) ;

	

	// property for ESEF version validated
	public final static String ESEF_VERSION = "http://www.reportingstandard.com/properties/esef-version";
	/**
	 * Property values are compared with equals, so any text other than these four exact strings
	 * leaves every version flag false.
	 */
	public final static String ESEF_VERSION_DEC182017 = "18 December 2017 | ESMA32-60-254";
	public final static String ESEF_VERSION_JUL122019 = "12 July 2019 | ESMA32-60-254rev";
	public final static String ESEF_VERSION_DEC072020 = "7 December 2020 | ESMA32-60-676";
	public final static String ESEF_VERSION_NOV302021 = "30 November 2021 | ESMA32-60-796";

	/**
	 * Assigned on the background thread and null until initialization finishes, so code reads it
	 * only after waitInitialization().
	 */
	static private ESEFRulesLibrary rulesLibrary = null;


	/**
	 * Computed once when the class loads. validate and isLicensed read it, and
	 * registerProcessorStatic uses it to decide whether the inline XBRL extension processor is
	 * registered.
	 */
	private static boolean bIsLicensed;

	// Initialization status and routines
	private static final InitializeInThread initializationStatus;

	// domain item types allowed for members
	private static Set<QName> allowedTypeNames;

	static {
		// Starts false so that a failed verification leaves the processor unlicensed.
		bIsLicensed = false;
		// initialization code in a separate thread: a lot of waiting ...
		initializationStatus = new InitializeInThread(
				new ESEFProcessorCollectRules());
		// The license check runs after the initializer object is created but before its thread is
		// started.
		try {
			bIsLicensed = Platform.getVerifier().verifyFeature(
					PROCESSORNAME,
					Messages.getString("ESEFProcessor.NoLicense"));
		} catch (LicenseVerificationException e) {
			bIsLicensed = false;
		}
		// Rule collection begins here; creating InitializeInThread above does not run it.
		initializationStatus.start();

		// getAllowedDomainItemTypes hands this set itself to callers, with one domainItemType
		// QName per type-registry namespace.
		allowedTypeNames = new HashSet<QName>() ;
		allowedTypeNames.add(new QName("http://www.xbrl.org/dtr/type/non-numeric", "domainItemType"));
		allowedTypeNames.add(new QName("http://www.xbrl.org/dtr/type/2020-01-21", "domainItemType"));
	}

	/**
	 * Task run on the background thread; its only job is to assign the static rulesLibrary.
	 */
	private static class ESEFProcessorCollectRules implements
			InitializeInThread.Initializable {
		@Override
		public void initialize() throws Exception {
			rulesLibrary = new ESEFRulesLibrary();
		}
	}

	/**
	 * Owning container. The constructor sets it and clear() sets it to null, after which methods
	 * that read it cannot be used.
	 */
	private DTSContainer dts = null;

	// elements concept in extensiont taxonomy (initialized on first access and cached)
	private Object LCK_ExtensionConcepts = new Object();
	/**
	 * Holds only extension items and tuples that are not members, dimensions or hypercubes; those
	 * go to the three sets below. All four sets, and extensionTaxonomies, are filled together by
	 * getExtensionConcepts.
	 */
	private Set<XMLElementDefinition> extensionConcepts = null;
	private Set<XMLElementDefinition> extensionMembers = null;
	private Set<XMLElementDefinition> extensionDimensions = null;
	private Set<XMLElementDefinition> extensionHypercubes = null;

	private Set<XBRLTaxonomy> extensionTaxonomies = null;
	
	/**
	 * Once true, getExtensionConcepts returns the cached set without taking the lock. It is set
	 * only after all the sets have been assigned.
	 */
	private boolean bSkipLockTaxonomies = false ;

	// get the esef version used
	private boolean bIsValidating2017 = false;
	/**
	 * create() sets these flags, and each validate(doc) resets them from the container property
	 * and the loaded namespaces.
	 */
	private boolean bIsValidating2019 = false;
	private boolean bIsValidating2020 = false ;
	private boolean bIsValidating2021 = false ;
	public boolean isValidating2017() {
		return bIsValidating2017 ;
	}
	public boolean isValidating2019() {
		return bIsValidating2019 ;
	}
	public boolean isValidating2020() {
		return bIsValidating2020 ;
	}
	public boolean isValidating2021() {
		return bIsValidating2021 ;
	}
	// The 2022, 2023 and 2024 reporting manuals have no version value here (ESEF_VERSION offers
	// 2017 to 2021 only), so these flags stay false and the rules written for them stay silent.
	private boolean bIsValidating2022 = false ;
	private boolean bIsValidating2023 = false ;
	private boolean bIsValidating2024 = false ;
	public boolean isValidating2022() {
		return bIsValidating2022 ;
	}
	public boolean isValidating2023() {
		return bIsValidating2023 ;
	}
	public boolean isValidating2024() {
		return bIsValidating2024 ;
	}
	
	
	
	
	// line item not dimensionally qualified (initialized on first access and cached)
	private Object LCK_LineItemsNotDimensionallyQualified = new Object();
	/**
	 * Filled once by getLineItemsNotDimensionallyQualified from the version-specific hypercube;
	 * clear() sets it back to null.
	 */
	private Set<XMLElementDefinition> lineItemsNotDimensionallyQualified = null;
	
	// a boolean to know when the current element is the root node
	private boolean bInRootNode = false;

	// a boolean to know when the current element is the non-numeric node
	private boolean bInNonNumericNode = false;

	// document/root language
	private String documentLanguage = null;

	// language used in non numeric fact
	private Set<String> languagesInNonNumericFacts = null ;
	/**
	 * Guards the lazy creation of languagesInNonNumericFacts.
	 */
	private Object LCK_LanguagesInNonNumericFacts = new Object(); 

	// infrastructure for duplicates resolution
	private DuplicatesAnalyzer duplicatesAnalyzer = null ;
	private Object LCK_DuplicatesAnalyzer = new Object();

	/**
	 * Double-checked lazy build. The analyzer wraps whatever instance is under evaluation at the
	 * first call, so it should be first requested while validate(doc) has set that instance; later
	 * calls return the same analyzer.
	 */
	public DuplicatesAnalyzer getDuplicatesAnalyzer () {
		if (duplicatesAnalyzer != null) return duplicatesAnalyzer ;
		synchronized (LCK_DuplicatesAnalyzer) {
			if (duplicatesAnalyzer == null) {
				duplicatesAnalyzer = new DuplicatesAnalyzer (dts.getUnderEvaluationInstance()) ;
			}
			return duplicatesAnalyzer ;
		}
	}
	/**
	 * True when the role type is declared in a document that also declares at least one extension
	 * item or tuple. The first call triggers the full extension scan.
	 */
	public boolean isExtensionRole(XBRLRoleType roleType) {
		return getExtensionTaxonomies().contains(roleType.getParentDocument());
	}
	
	
	
	
	
	
	
	
	/**
	 * Returns the static set built in the initializer, not a copy.
	 */
	public static Set<QName> getAllowedDomainItemTypes () {
		return allowedTypeNames ;
	}
	
	
	
	
	/**
	 * Register this processor in the library of processors.
	 */
	public static void registerProcessorStatic() { // this only register the
													// processor at library
													// level. This must be done
													// one time for all sessions
													// at library level
		try {
			// The loop below reads rulesLibrary, so this blocks until the background load
			// finishes. An interruption is swallowed and registration goes on.
			initializationStatus.waitInitialization();
		} catch (InterruptedException e) {
		}
		
		// Registers the processor for the whole library and lists UTR and XBRLFormula as
		// processors that must be enabled for this one to work.
		DTSContainerPropertiesHelper.registerProcessor(
				PROCESSORNAME, // the code of the
								// procesor
				Messages.getString("ESEFPROCESSORNAMEONGUIS"), // this is the
																// name showed
																// in the ESEF
																// Processor
																// Properties
																// Dialog
				Messages.getString("ESEFPROCESSORNAMEONGUIS_TOOLTIP"), // this is
																		// the
																		// tooltip
																		// that
																		// appears
																		// when
																		// you
																		// hover
																		// over
																		// the
																		// ESEF
																		// processor
				new String[] { "UTR", "XBRLFormula"
				} // here we pass a vector with the name of processor that must
					// be enabled to allow this processor to work
		); // this register a processor as available

		// ESEF_VERSION is the property for ESEF version
		DTSContainerPropertiesHelper.addProperty(
				PROCESSORNAME,
				// Constant for this property:
				ESEF_VERSION,
				// The name of the property:
				Messages.getString("ESEF_VERSION"),
				// The description of the property:
				Messages.getString("ESEF_VERSION_TOOLTIP"),
				// The default value of the property:
				ESEF_VERSION_NOV302021,
				// The possible values of the property:
				ESEF_VERSION_DEC182017, ESEF_VERSION_JUL122019, ESEF_VERSION_DEC072020, ESEF_VERSION_NOV302021);

		// each rule gets a property to enable / disable it,
		// registered in rule code order
		String[] ruleCodes = rulesLibrary.getRuleCodes();
		// sort it
		Arrays.sort(ruleCodes, String.CASE_INSENSITIVE_ORDER);
		// Rule codes are sorted case-insensitively, so properties appear in that order. Each
		// property offers the rule's default first; a rule enabled by default gets the values
		// "true", "false".
		for (String ruleCode : ruleCodes) {
			// The rule is fetched without a processor, only to read its code, name, description
			// and enabled state.
			QualityCheck<ESEFProcessor> rule = rulesLibrary.getQualityCheck(ruleCode, null);

			// the property name is the provider name, the rule code and the
			// rule name; its description is the rule description
			DTSContainerPropertiesHelper
					.addProperty(PROCESSORNAME, // the
												// processor
												// id
							getPropertyKey(rule.getRuleCode()), rulesLibrary.getProviderName() + " " + rule.getRuleCode()
									+ ": " + rule.getRuleName(), rule.getRuleDescription(),
							Boolean.toString(rule.isEnabled()),
							// possible values, the rule default first
							rule.isDefaultEnabled() ? "true" : "false",
							rule.isDefaultEnabled() ? "false" : "true");
		}

		// the inline XBRL extension processor is registered only when licensed
		if (bIsLicensed)
			IXBRLProcessorBase.registerExtensionProcessor(PROCESSORNAME,
					ESEFProcessorFactory.class);
	}

	

	

	/**
	 * Builds the property key used for each rule's enable switch when registering.
	 */
	public static String getPropertyKey(String ruleCode) {
		return ESEFProcessorBaseRuleURI + ruleCode;
	}

	@Override
	public DTSContainer getContainer() {
		return dts ;
	}
	/*
	 * Return the description of the extension processor that is free text
	 * describing its functionalities
	 */
	public static String getDescriptionStatic() {
		return Messages.getString("ESEFProcessor.description");
	}

	/*
	 * Methods to export for processor factory to instantiate an extension
	 * processor.
	 */
	private ESEFProcessor(DTSContainer dts) throws LicenseVerificationException { // Processor
																				// constructor
																				// is
																				// private
																				// to
																				// be
																				// sure
																				// it
																				// is
																				// generated
																				// via
																				// the
																				// create
																				// static
																				// method
		// First step verify license
		try {
			// On failure the exception is caught and the constructor still completes. An
			// unlicensed processor is only stopped later, in validate, through bIsLicensed.
			Platform.getVerifier().verifyFeature(
					PROCESSORNAME,
					Messages.getString("ESEFProcessor.NoLicense"));
		} catch (LicenseVerificationException e) {
			// on failure wait for the processor initialization anyhow and then
			// go on
			try {
				initializationStatus.waitInitialization();
			} catch (InterruptedException e1) {
			}
		}
		// Second step if not present add the default properties for this
		// processor to the container's PropertyHelper
		if (!DTSContainerPropertiesHelper
				.isProcessorRegistered(PROCESSORNAME)) {
			// The isProcessorRegistered guard keeps library-level registration to the first
			// processor created.
			registerProcessorStatic();
		}
		// Third step assign the container and register in the container the
		// processor
		this.dts = dts;
		// From here on, container.getProcessor(PROCESSORNAME) returns this instance, which is what
		// create() relies on.
		dts.registerProcessor(PROCESSORNAME, this);
	}

		
	// Processor main worker: validate instances controlling all ESEF concepts
	@Override
	public XBRLValidationReport validate() {
		// If no root document is an XBRLInstance, validate(null) runs; when licensed, it returns
		// an empty report because the doc null check skips all rules.
		URI[] rootURIs = dts.getRootURIs();
		XBRLInstance xBRLInst = null;
		for (int i = 0; i < rootURIs.length; i++) {

			XMLDocumentURI el = dts.cacheGet(rootURIs[i]);
			if (el instanceof XBRLInstance)
				xBRLInst = (XBRLInstance) el;
		}
		return validate(xBRLInst); // redirect to validate path, using the last
									// XBRL instance among the root documents
	}


	/**
	 * Returns null when the DTS does not use the wider-narrower arcrole; otherwise it maps the URI
	 * to its code and the code to the arcrole type.
	 */
	public XBRLArcroleType getWiderNarrowerArcroleType () {
		// in case return the widerNarrower arcrole type 
		if ( ! dts.isArcroleTypeUsed(widerNarrower)) 	return null ;
		int arcroleCode = dts.getArcroleCode(widerNarrower);
		return dts.getArcroleType(arcroleCode);
	}

	@Override
	public XBRLValidationReport validate(XBRLDocument doc) {
		XBRLValidationReport result = new XBRLValidationReport(dts); // a new
																		// report
																		// on
																		// every
																		// call

		// Set the instance under evaluation and restore the previous one when done

		XBRLInstance preDocUnderEvaluation = null;
		// Only an instance document replaces the container's instance under evaluation. The
		// previous one is kept so the finally block can restore it even if a rule throws.
		if (doc instanceof XBRLInstance) {
			XBRLInstance docUnderEvaluation = (XBRLInstance) doc ;
			preDocUnderEvaluation = dts
					.setUnderEvaluationInstance(docUnderEvaluation);
		}
		try {	
			// wait for the rules library initialization
			try {
				// An interrupt here becomes a RuntimeException, because rules cannot run without
				// the library.
				initializationStatus.waitInitialization();
			} catch (InterruptedException e1) {
				throw new RuntimeException ("Errors during the processor initialization", e1) ;
			}
	
			// Determine whether modules are licensed
			if (bIsLicensed) {
				if (doc != null) {
					boolean ESEFTaxonomyLoaded = false ;

					// determine the ESEF version being validated
					DTSContainer dts = doc.getContainer();
					if (dts != null) {
						String versionProperty = dts.getProperties()
								.getProperty(ESEF_VERSION);

						// A flag needs both the exact property value and a loaded core namespace.
						// The 2020 flag also accepts the 2019 core and the 2021 flag the 2020
						// core: property 2021 with only the 2020 core gives 2021 true, but with
						// only the 2019 core every flag is false and the error below is raised.
						bIsValidating2017 = dts.getTaxonomyByNamespace(ESEF_COR_NAMESPACE_2017).hasNext()
								 && ESEF_VERSION_DEC182017.equals(versionProperty);
						
						bIsValidating2019 = dts.getTaxonomyByNamespace(ESEF_COR_NAMESPACE_2019).hasNext()
								&& ESEF_VERSION_JUL122019.equals(versionProperty) ;

						bIsValidating2020 = (dts.getTaxonomyByNamespace(ESEF_COR_NAMESPACE_2020).hasNext() || dts.getTaxonomyByNamespace(ESEF_COR_NAMESPACE_2019).hasNext() )
								&& ESEF_VERSION_DEC072020.equals(versionProperty) ;
						
						bIsValidating2021 = (dts.getTaxonomyByNamespace(ESEF_COR_NAMESPACE_2021).hasNext() || dts.getTaxonomyByNamespace(ESEF_COR_NAMESPACE_2020).hasNext() )
								&& ESEF_VERSION_NOV302021.equals(versionProperty) ;

						if (!bIsValidating2017 && !bIsValidating2019 && !bIsValidating2020 && !bIsValidating2021) {
							result.addInconsistency(new ESEF_3_1_1_Error()) ;
						} else {
							ESEFTaxonomyLoaded = true ;

							// Every library rule bound to this processor is offered to the
							// parallel runner; disabled rules are skipped and each enabled rule's
							// report is merged into result.
							XBRLParallelValidation.validateInParallel( rulesLibrary.iterator(ESEFProcessor.this) 
									, new XBRLParallelValidation.ValidationCode<QualityCheck<ESEFProcessor>>() {
										@Override
										public void validate(QualityCheck<ESEFProcessor> rule, XBRLValidationReport result) {
											if (rule.isEnabled()) {
												result.merge(rule.validate( ESEFProcessor.this));
											}
										}
									}
									, result
							); 
						
						}
	
					}
					// The flag is still false here when the document has no container or when no
					// version flag was set.
					if (!ESEFTaxonomyLoaded) {
						result.addInconsistency(new ESEF_3_1_1_Error()) ;
					}
				} // XBRL document is not null


			} else {
			// An unlicensed processor runs no rule and reports only this inconsistency.
			result.addInconsistency(new XBRLInconsistencyUnlicensed(getName(),
					ESEFProcessor.getDescriptionStatic()));
			}

		} finally {
			// Restores the instance that was under evaluation before this call, matching the swap
			// at the top.
			if (doc instanceof XBRLInstance) dts.setUnderEvaluationInstance(preDocUnderEvaluation);
		}
		return result;
	}
	// end main part
	
	
	
	// shared tools
	/**
	 * @return true when the concept is declared in an extension taxonomy of the report
	 */
	public boolean isExtensionConcept(XMLElementDefinition concept) {
		// Membership in extensionConcepts only, so an extension member, dimension or hypercube
		// returns false here.
		return getExtensionConcepts().contains(concept);
	}

	// extensionConcepts
	public Set<XMLElementDefinition> getExtensionConcepts() {
		// Fast path without the lock once the scan has finished.
		if (bSkipLockTaxonomies && extensionConcepts != null) return extensionConcepts ;
		
		synchronized (LCK_ExtensionConcepts) {
			if (extensionConcepts == null) {
				Set<XBRLTaxonomy> extensionTaxonomies_ = new LinkedHashSet<XBRLTaxonomy>();
				Set<XMLElementDefinition> tmp = new LinkedHashSet<XMLElementDefinition>();
				Set<XMLElementDefinition> extensionMembers_ = new HashSet<XMLElementDefinition>();
				Set<XMLElementDefinition> extensionDimensions_ = new HashSet<XMLElementDefinition>();
				Set<XMLElementDefinition> extensionHypercubes_ = new HashSet<XMLElementDefinition>();
				// The XDT processor may be missing; then the three checks below are false and
				// every extension item or tuple lands in extensionConcepts.
				XDTProcessor xdt = (XDTProcessor) dts.getProcessor("XBRLDimensions");
	
	
				Iterator<XMLElementDefinition> concepts = dts.getConcepts();
				// loop on all concept
				for (XMLElementDefinition concept : GeneralIterable
						.asIterator(concepts)) {
					// Only items and tuples are classified; any other element definition is
					// ignored.
					if (concept instanceof XBRLItem
							|| concept instanceof XBRLTuple) {
						// Determine if this concept is in an extension
						// taxonomy:			
						ConceptSource source = ESEFProcessor.getConceptSource(concept.getQName()) ;
						
						if (source == ConceptSource.EXTENSION ) {
							// The parent document of each extension item or tuple is recorded, so
							// extensionTaxonomies holds only taxonomies that declare at least one
							// such concept.
							extensionTaxonomies_.add(concept.getParentDocument());
							
							boolean isMember = xdt!=null? xdt.getDomainMember(concept.getQName())!=null : false ;
							if (isMember) extensionMembers_.add(concept) ;
							
							boolean isDimension = xdt!=null? xdt.getDimension(concept.getQName())!=null : false ;
							if (isDimension) extensionDimensions_.add(concept) ;
							
							boolean isHypercube = xdt!=null? xdt.getHypercube(concept.getQName())!=null : false ;
							if (isHypercube) extensionHypercubes_.add(concept) ;
							
							// A concept may fall into more than one of the three dimensional sets,
							// but it enters the general set only when it is in none of them.
							if (!isMember && !isDimension && !isHypercube) tmp.add(concept);
						}
					}
				}
	
				// Every set is wrapped read-only and assigned before the fast-path flag is raised.
				extensionConcepts = Collections.unmodifiableSet(tmp);
	
				extensionTaxonomies = Collections
						.unmodifiableSet(extensionTaxonomies_);
				extensionMembers = Collections
						.unmodifiableSet(extensionMembers_);
				extensionDimensions = Collections
						.unmodifiableSet(extensionDimensions_);
				extensionHypercubes = Collections
						.unmodifiableSet(extensionHypercubes_);
			
				bSkipLockTaxonomies = true ;
			}
			return extensionConcepts;
		}
	}
	
	// extensionMembers
	public Set<XMLElementDefinition> getExtensionMembers() {
		// When the cache is empty, getExtensionConcepts fills all five sets, and the freshly
		// assigned field is returned. The three getters below work the same way.
		if (extensionMembers != null) return extensionMembers;
		else {
			getExtensionConcepts() ;
			return extensionMembers ;
		}
	}


	// extensionDimensions
	public Set<XMLElementDefinition> getExtensionDimensions() {
		if (extensionDimensions != null) return extensionDimensions;
		else {
			getExtensionConcepts() ;
			return extensionDimensions ;
		}
	}

	// extensionHypercubes
	public Set<XMLElementDefinition> getExtensionHypercubes() {
		if (extensionHypercubes != null) return extensionHypercubes;
		else {
			getExtensionConcepts() ;
			return extensionHypercubes ;
		}
	}

	// extensionTaxonomies
	public Set<XBRLTaxonomy> getExtensionTaxonomies() {
		if (extensionTaxonomies != null) return extensionTaxonomies;
		else {
			getExtensionConcepts() ;
			return extensionTaxonomies ;
		}
	}
	

	
	// lineItemsNotDimensionallyQualified
	public Set<XMLElementDefinition> getLineItemsNotDimensionallyQualified() {
		// Double-checked lazy build under its own lock, independent of the extension sets.
		if (lineItemsNotDimensionallyQualified != null) return lineItemsNotDimensionallyQualified;
		synchronized(LCK_LineItemsNotDimensionallyQualified) {
			if (lineItemsNotDimensionallyQualified == null) {
				Set<XMLElementDefinition> lineItemsNotDimensionallyQualified_ = new HashSet<XMLElementDefinition>() ;
	
				if (bIsValidating2017) {
					XMLElementDefinition LIHypercube = dts.getConcept(LineItemsNotDimensionallyQualifiedHypercube2017);
					// Needs the 2017 role in use and the dimensions processor loaded; otherwise
					// the set stays empty for this version.
					if (dts.isRoleTypeUsed(esmaLineItemsNotDimensionalyQualifiedRole2017) && dts.getProcessor("XBRLDimensions") != null) {
						int roleCode = dts.getRoleCode(esmaLineItemsNotDimensionalyQualifiedRole2017);
						DTSBase roleBase = dts.getBase(
								DefinitionLinkbase.lbType, roleCode);
						XDTProcessor xdt = (XDTProcessor) dts.getProcessor("XBRLDimensions");
						int arcroleCodeDefAll = xdt.getArcroleTypeAll().getCode();
						int arcroleCodeDomainMember = xdt.getArcroleTypeDomainMember().getCode();

						if (LIHypercube != null) {
							// normally one
							for (XBRLRelationship xLIHypercubeRel : GeneralIterable
									.asIterator(LIHypercube.getToRelationships(arcroleCodeDefAll, roleBase))) {
								// Each 'all' arc that points at the hypercube starts from a
								// primary item; that item, and everything below it through
								// domain-member arcs in the same role, counts as not dimensionally
								// qualified.
								XMLFragment el = xLIHypercubeRel.getFrom();
								if (el instanceof XMLElementDefinition) {
									XMLElementDefinition noDimPrimary = (XMLElementDefinition) el;
									lineItemsNotDimensionallyQualified_.add(noDimPrimary) ;
									addRecursive(noDimPrimary,
											arcroleCodeDomainMember, roleBase,
											lineItemsNotDimensionallyQualified_);
								}
							}
						}
					}
				}


				
				if (bIsValidating2019 || bIsValidating2020 || bIsValidating2021) {
					XMLElementDefinition LIHypercube = null ;
					// Falls back to older core releases, matching the namespaces accepted when the
					// flags were set: with the 2021 flag and only the 2020 core loaded, the 2021
					// concept is missing and the 2020 one is used.
					if (bIsValidating2019) {
						LIHypercube = dts.getConcept(LineItemsNotDimensionallyQualifiedHypercube2019);
					} else if (bIsValidating2020) {
						LIHypercube = dts.getConcept(LineItemsNotDimensionallyQualifiedHypercube2020);
						if (LIHypercube == null) {
							LIHypercube = dts.getConcept(LineItemsNotDimensionallyQualifiedHypercube2019);
						}
					} else if (bIsValidating2021) {
						LIHypercube = dts.getConcept(LineItemsNotDimensionallyQualifiedHypercube2021);
						if (LIHypercube == null) {
							LIHypercube = dts.getConcept(LineItemsNotDimensionallyQualifiedHypercube2020);
						}
						if (LIHypercube == null) {
							LIHypercube = dts.getConcept(LineItemsNotDimensionallyQualifiedHypercube2019);
						}
					}
					// For 2019 to 2021 the same role URI is used whichever hypercube was found;
					// the traversal below mirrors the 2017 one.
					if (dts.isRoleTypeUsed(esmaLineItemsNotDimensionalyQualifiedRole) && dts.getProcessor("XBRLDimensions") != null) {
						int roleCode = dts.getRoleCode(esmaLineItemsNotDimensionalyQualifiedRole);
						DTSBase roleBase = dts.getBase(
								DefinitionLinkbase.lbType, roleCode);
						XDTProcessor xdt = (XDTProcessor) dts.getProcessor("XBRLDimensions");
						int arcroleCodeDefAll = xdt.getArcroleTypeAll().getCode();
						int arcroleCodeDomainMember = xdt.getArcroleTypeDomainMember().getCode();

						if (LIHypercube != null) {
							// normally one
							for (XBRLRelationship xLIHypercubeRel : GeneralIterable
									.asIterator(LIHypercube.getToRelationships(arcroleCodeDefAll, roleBase))) {
								XMLFragment el = xLIHypercubeRel.getFrom();
								if (el instanceof XMLElementDefinition) {
									XMLElementDefinition noDimPrimary = (XMLElementDefinition) el;
									lineItemsNotDimensionallyQualified_.add(noDimPrimary) ;
									addRecursive(noDimPrimary,
											arcroleCodeDomainMember, roleBase,
											lineItemsNotDimensionallyQualified_);
								}
							}
						}
					}
				}
	
				// The result is published read-only; if no version flag is set, it stays empty.
				lineItemsNotDimensionallyQualified = Collections.unmodifiableSet(lineItemsNotDimensionallyQualified_) ;
			}
		}
		return lineItemsNotDimensionallyQualified ;

	}

	/**
	 * 
	 * Recursively add to the passed set
	 * 
	 * @param noDimPrimary
	 * @param arcroleCode
	 * @param extDefRoleBase
	 * @param allNonDimensionalyQualifiedPrimaries
	 */
	private void addRecursive(XMLFragment noDimPrimary, int arcroleCode,
			DTSBase extDefRoleBase, Set<XMLElementDefinition> allNonDimensionalyQualifiedPrimaries) {
		// Depth-first over domain-member arcs from this node within the given role base, adding
		// each target element and then its own descendants to the shared set.
		for (XBRLRelationship rel : GeneralIterable.asIterator(noDimPrimary
				.getFromRelationships(arcroleCode, extDefRoleBase))) {
			XMLFragment to = rel.getTo();

			if (to instanceof XMLElementDefinition) {
				XMLElementDefinition nonDimensionallyQualifiedPrimaries = (XMLElementDefinition) to;
				allNonDimensionalyQualifiedPrimaries.add(nonDimensionallyQualifiedPrimaries);
				addRecursive(to, arcroleCode, extDefRoleBase,
						allNonDimensionalyQualifiedPrimaries);
			}
		}
	}
	// end of shared tools

	// 
	// languages used in non numeric facts
	//
	private void addLanguageUsedInNonNumericFacts (String lang) {
		// The set is created on demand, so the first language seen never hits null.
		getLanguagesUsedInNonNumericFacts().add(lang) ;
	}
	
	/**
	 * Lazily created under its lock; attribute() adds each lang value found on an ix non-numeric
	 * element.
	 */
	public Set<String> getLanguagesUsedInNonNumericFacts () {
		if (languagesInNonNumericFacts != null) return languagesInNonNumericFacts ;
		synchronized (LCK_LanguagesInNonNumericFacts) {
			if (languagesInNonNumericFacts == null) {
				languagesInNonNumericFacts = new HashSet<String> () ;
			}
			return languagesInNonNumericFacts ;
		}
	}
	//
	// end languages used in non numeric section
	//


	//
	// Other required methods XBRLPlugInProcessor interface
	//
	@Override
	public String getName() {
		return PROCESSORNAME;
	}

	@Override
	public String getDescription() {
		return ESEFProcessor.getDescriptionStatic();
	}

	/**
	 * Empty. The version is read from the container properties in create() and validate(doc)
	 * instead.
	 */
	@Override
	public void configure(Properties properties) {

	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public void clear() throws Throwable {
		// Drops the container. Afterwards this instance cannot validate or answer
		// version-dependent questions.
		dts = null;
		synchronized (LCK_ExtensionConcepts) {
			// Reset first, under the same lock the scan uses, so that no caller takes the fast
			// path while the sets are being nulled.
			bSkipLockTaxonomies = false ;
			if (extensionConcepts != null) {
				extensionConcepts = null;
			}
			if (extensionMembers != null) {
				extensionMembers = null;
			}
			if (extensionDimensions != null) {
				extensionDimensions = null;
			}
			if (extensionHypercubes != null) {
				extensionHypercubes = null;
			}
		}
		synchronized (LCK_LineItemsNotDimensionallyQualified) {
			if (lineItemsNotDimensionallyQualified != null) lineItemsNotDimensionallyQualified = null ;
		}
		
		synchronized (LCK_LanguagesInNonNumericFacts) {
			if (this.languagesInNonNumericFacts != null) {
				languagesInNonNumericFacts.clear() ;
				languagesInNonNumericFacts = null ;
			}
		}

		// clean the state of the rules storing state
		rulesLibrary.cleanStateFullRules() ;

	}

	@Override
	public boolean isLicensed() {
		return bIsLicensed;
	}

	//
	// XBRL Instance custom and IX EVENTS
	//

	public String getDocumentLanguage () {
		// Holds the first lang attribute seen on the html root element, or null if there was none.
		return this.documentLanguage ;
	}
	
	@Override
	public void setSystemId(String systemId) {
		// Each event is passed to every enabled ix rule. The report given to the runner is a new
		// one that is then dropped, so findings from these events are not returned here; the same
		// holds for all the callbacks below.
		XBRLParallelValidation.validateInParallel(rulesLibrary.ixIterator(this), new XBRLParallelValidation.ValidationCode<QualityCheckIx<ESEFProcessor>>() {
					@Override public void validate(QualityCheckIx<ESEFProcessor> X, XBRLValidationReport result) { if (X.isEnabled()) X.setSystemId(systemId) ; }
				}
				,new XBRLValidationReport (dts)
		) ;
	}

	@Override
	public void startDocument(final int properties) throws XPathException {
		XBRLParallelValidation.validateInParallel(rulesLibrary.ixIterator(this), new XBRLParallelValidation.ValidationCode<QualityCheckIx<ESEFProcessor>>() {
					@Override public void validate(QualityCheckIx<ESEFProcessor> X, XBRLValidationReport result) throws XPathException { if (X.isEnabled()) X.startDocument(properties) ; }
				}
				,new XBRLValidationReport (dts));
	}

	@Override
	public void endDocument() throws XPathException {
		XBRLParallelValidation.validateInParallel(rulesLibrary.ixIterator(this), new XBRLParallelValidation.ValidationCode<QualityCheckIx<ESEFProcessor>>() {
					@Override public void validate(QualityCheckIx<ESEFProcessor> X, XBRLValidationReport result) throws XPathException { if (X.isEnabled()) X.endDocument() ; }
				}
				,new XBRLValidationReport (dts)); 

	}

	@Override
	public void startElement(final NodeName elemName, final SchemaType typeCode, final int locationId,
			final int properties) throws XPathException {

		// Attributes arrive right after their startElement, so these flags tell attribute()
		// whether it is looking at the html root or an ix non-numeric element. Every element start
		// resets them.
		bInRootNode = ElemHtml.sqn.equals(elemName.getStructuredQName()) ;
		bInNonNumericNode = IX11NonNumeric.sqnIX.equals(elemName.getStructuredQName()) ;

		XBRLParallelValidation.validateInParallel(rulesLibrary.ixIterator(this), new XBRLParallelValidation.ValidationCode<QualityCheckIx<ESEFProcessor>>() {
					@Override
					public void validate(QualityCheckIx<ESEFProcessor> X,
							XBRLValidationReport result)
							throws XPathException {
						if (X.isEnabled()) X.startElement(elemName, typeCode, locationId, properties) ;
					}
				}
				,new XBRLValidationReport (dts)); 
	}


	@Override
	public void namespace(final NamespaceBinding namespaceBinding, final int properties) throws XPathException {
		XBRLParallelValidation.validateInParallel(rulesLibrary.ixIterator(this), new XBRLParallelValidation.ValidationCode<QualityCheckIx<ESEFProcessor>>() {
					@Override
					public void validate(QualityCheckIx<ESEFProcessor> X,
							XBRLValidationReport result)
							throws XPathException {
						if (X.isEnabled()) X.namespace(namespaceBinding, properties) ;
					}
				}
				,new XBRLValidationReport (dts)); 

	}
	

	@Override
	public void attribute(final NodeName attName, final SimpleType typeCode, final CharSequence value,
			final int locationId, final int properties) throws XPathException {

		if (bInRootNode && XMLTools.structuredQName(XMLFragment.langQName).equals(attName.getStructuredQName())) {
			// The first value wins; a later lang on the root does not replace it.
			if (documentLanguage == null) documentLanguage = value.toString() ;
		}

		if (bInNonNumericNode && XMLTools.structuredQName(XMLFragment.langQName).equals(attName.getStructuredQName())) {
			// Every lang on a non-numeric element is added, so duplicates collapse in the set.
			addLanguageUsedInNonNumericFacts(value.toString()) ;
		}
		
		XBRLParallelValidation.validateInParallel(rulesLibrary.ixIterator(this), new XBRLParallelValidation.ValidationCode<QualityCheckIx<ESEFProcessor>>() {
					@Override
					public void validate(QualityCheckIx<ESEFProcessor> X,
							XBRLValidationReport result)
							throws XPathException {
						if (X.isEnabled()) X.attribute(attName, typeCode, value, locationId, properties) ;
					}
				}
				,new XBRLValidationReport (dts)); 

	}
	

	@Override
	public void endElement() throws XPathException {
		XBRLParallelValidation.validateInParallel(rulesLibrary.ixIterator(this), new XBRLParallelValidation.ValidationCode<QualityCheckIx<ESEFProcessor>>() {
					@Override
					public void validate(QualityCheckIx<ESEFProcessor> X,
							XBRLValidationReport result)
							throws XPathException {
						if (X.isEnabled()) X.endElement() ;
					}
				}
				,new XBRLValidationReport (dts)); 
	}
	
	@Override
	public void characters(final CharSequence chars, final int locationId, final int properties) throws XPathException {
		XBRLParallelValidation.validateInParallel(rulesLibrary.ixIterator(this), new XBRLParallelValidation.ValidationCode<QualityCheckIx<ESEFProcessor>>() {
					@Override
					public void validate(QualityCheckIx<ESEFProcessor> X,
							XBRLValidationReport result)
							throws XPathException {
						if (X.isEnabled()) X.characters(chars, locationId, properties) ;
					}
				}
				,new XBRLValidationReport (dts)); 
	}
	

	@Override
	public void reset() {
		XBRLParallelValidation.validateInParallel(rulesLibrary.ixIterator(this), new XBRLParallelValidation.ValidationCode<QualityCheckIx<ESEFProcessor>>() {
					@Override
					public void validate(QualityCheckIx<ESEFProcessor> X,
							XBRLValidationReport result)
							throws XPathException {
						if (X.isEnabled()) X.reset() ;
					}
				}
				,new XBRLValidationReport (dts)); 
	}

	/**
	 * Checks the newest flag first and builds the placeholder QName in that release's core
	 * namespace. It returns null when no flag is set or the concept is not in the DTS.
	 */
	public XMLElementDefinition getLineItemsNotDimensionallyQualifiedPlaceholder() {
		if (bIsValidating2021) {
			return dts.getConcept(new QName (ESEF_COR_NAMESPACE_2021, LINE_ITEMS_NOT_DIMENSIONALLY_QUALIFIED_PLACEHOLDER)) ;
		} else if (bIsValidating2020) {
			return dts.getConcept(new QName (ESEF_COR_NAMESPACE_2020, LINE_ITEMS_NOT_DIMENSIONALLY_QUALIFIED_PLACEHOLDER)) ;
		} else if (bIsValidating2019) {
			return dts.getConcept(new QName (ESEF_COR_NAMESPACE_2019, LINE_ITEMS_NOT_DIMENSIONALLY_QUALIFIED_PLACEHOLDER)) ;
		} else if (bIsValidating2017) {
			return dts.getConcept(new QName (ESEF_COR_NAMESPACE_2017, LINE_ITEMS_NOT_DIMENSIONALLY_QUALIFIED_PLACEHOLDER)) ;
		} else {
			return null ;
		}
	}

	/**
	 * Inner class, so its rule can return the enclosing processor. It is raised when no supported
	 * version matches the loaded core taxonomy.
	 */
	public class ESEF_3_1_1_Error extends ESEFValidationInconsistency {
		public ESEF_3_1_1_Error () {
			super (ESEFValidationInconsistency.ESEFErrorMessage.extensionTaxonomyWrongFilesStructure
					, "The DTS does not include ESMA taxonomy. No ESMA validation shall be performed at all. Consider disable ESMA processor to avoid this message"
					, new QualityCheck<ESEFProcessor> () {
						// This anonymous rule exists only to give the inconsistency a rule code
						// and name. Its validate returns null, and it is not part of the library
						// that validate(doc) iterates.
						@Override	public String getRuleCode() { return "1" ; }
						@Override	public String getRuleName() { return "fake rule to raise an error when ESMA taxonomy is not loaded but ESMA validation is required" ; }
						@Override	public String getRuleDescription() { return null ; }
						@Override	public XBRLValidationReport validate(ESEFProcessor p) { return null ; }
						@Override	public boolean isEnabled() { return true ;	}
						@Override	public boolean isDefaultEnabled() {	return false; }
						@Override	public QualityCheckProviderLibrary<ESEFProcessor> getLibrary() { return rulesLibrary; }
						@Override	public void setLibrary(QualityCheckProviderLibrary<ESEFProcessor> q) { }
						@Override public ESEFProcessor getProcessor() {
							return ESEFProcessor.this ;
						}
						@Override public void setProcessor(ESEFProcessor ep) {
						}
			});
		}
	}

}
