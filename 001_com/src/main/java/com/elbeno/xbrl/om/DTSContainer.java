package com.elbeno.xbrl.om;

import com.elbeno.xbrl.adins.esef.ESEFPreValidation;
import com.elbeno.xbrl.adins.esef.validation.ESEF_3_1_5;
import com.elbeno.xbrl.dts.StringCache;
import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.gui.interfaces.Stopable;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLInterruptedException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSchemaException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DTSBaseSet;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLabelResource;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.exLinks.XBRLlrrAndRelationshipConstraints;
import com.elbeno.xbrl.om.formula.XBRLFormulaParametersResolver;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.om.exLinks.GenericLinkbase;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.OtherLinkbase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.ReferenceLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLArc;
import com.elbeno.xbrl.om.exLinks.XBRLArcroleRef;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbaseRef;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbaseRootNode;
import com.elbeno.xbrl.om.exLinks.XBRLLocator;
import com.elbeno.xbrl.om.exLinks.XBRLRoleRef;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLIdentifier;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.instance.XBRLMeasure;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLScenario;
import com.elbeno.xbrl.om.instance.XBRLSchemaRef;
import com.elbeno.xbrl.om.instance.XBRLSegment;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.taxonomy.XBRLDefinition;
import com.elbeno.xbrl.om.taxonomy.XBRLElementDefinition;
import com.elbeno.xbrl.om.taxonomy.XBRLImport;
import com.elbeno.xbrl.om.taxonomy.XBRLInclude;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomyRootNode;
import com.elbeno.xbrl.om.taxonomy.XBRLUsedOn;
import com.elbeno.xbrl.om.taxonomy.XMLAnnotation;
import com.elbeno.xbrl.om.taxonomy.XMLAppInfo;
import com.saxonica.ee.schema.ElementDecl;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaDeclaration;
import com.elbeno.xbrl.om.resolvers.DTSCascadeURIResolver;
import com.elbeno.xbrl.om.resolvers.DTSCatalogURIResolver;
import com.elbeno.xbrl.om.resolvers.DynamicCacheCatalogResolver;
import com.elbeno.xbrl.om.resolvers.HasCreateDTSUriResolver;
import com.elbeno.xbrl.om.resolvers.LocalResourceURIResolver;
import com.elbeno.xbrl.om.resolvers.TaxonomyPackageURIResolver;
import com.elbeno.xbrl.om.resolvers.XBRLSchemaURIResolver;
import com.elbeno.xbrl.om.resolvers.ZipCascadeURIResolver;
import com.elbeno.xbrl.om.resolvers.ZipJarURIResolver;
import com.elbeno.xbrl.om.sax.KeyElementsInterceptorHelper;
import com.elbeno.xbrl.om.sax.XBRLTreeModelSchema;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.EqualsCache;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.ee.schema.SchemaCompiler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.lib.StandardURIResolver;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.spi.ExtendedLogger;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;

/**
 * The DTS (Discoverable Taxonomy Set) container, main entry point of the library:
 * <code>newEmptyContainer(props)</code>, then <code>load(uri)</code>, then <code>validate()</code>.
 * <p>
 * It holds the documents of the DTS and their registries (URI codes, DTS keys, document cache,
 * parent/child graph), the indexes of concepts, taxonomies, linkbases, role and arcrole types and
 * bases (networks), the two Saxon processors (a fast one for discovery and a schema-aware one for
 * the object model) with the schema compiler and the URI resolver chain, the registry of plug-in
 * processors, the properties, the status machine and its events.
 * </p>
 * Every status change fires a <code>STATUS_CHANGED</code> event with the old and the new
 * {@link Status}.
 */
public class DTSContainer implements Stopable {

	/**
	 * The states of a container. The declaration order is meaningful: callers compare ordinals
	 * (before SCHEMAVALIDATION the DTS is still being discovered, from INFOSET on the object model is
	 * being read or validated).
	 */
	public enum Status {
		CLEARED, DISCOVERY, DISCOVERED, SCHEMAVALIDATION, INFOSET, VALIDATION, LOADED, ERROR, CLEARING
	}

	/**
	 * The logger shared by every container. It is a log4j 2 logger, so LogUtils and log4j 2 style
	 * callers use it as such, and it also answers the log4j 1 style calls
	 * (<code>isEnabledFor(org.apache.log4j.Priority)</code>, <code>log(Priority, Object)</code>) of
	 * the older callers.
	 */
	public static final ContainerLogger log = new ContainerLogger(LogManager.getContext(false).getLogger("com.elbeno.xbrl"));

	/**
	 * A log4j 2 logger that also accepts the log4j 1 level classes.
	 */
	public static class ContainerLogger extends ExtendedLoggerWrapper {
		private static final long serialVersionUID = 5262710386329215587L;

		public ContainerLogger(ExtendedLogger logger) {
			super(logger, logger.getName(), logger.getMessageFactory());
		}

		/**
		 * log4j 1 style level test.
		 */
		public boolean isEnabledFor(org.apache.log4j.Priority level) {
			return isEnabled(toLevel(level));
		}

		/**
		 * log4j 1 style logging.
		 */
		public void log(org.apache.log4j.Priority level, Object message) {
			log(toLevel(level), message);
		}

		/**
		 * log4j 1 style logging with a cause.
		 */
		public void log(org.apache.log4j.Priority level, Object message, Throwable t) {
			log(toLevel(level), message, t);
		}

		private static org.apache.logging.log4j.Level toLevel(org.apache.log4j.Priority p) {
			if (p == null)
				return org.apache.logging.log4j.Level.DEBUG;
			org.apache.logging.log4j.Level l = org.apache.logging.log4j.Level.toLevel(p.toString(), null);
			if (l != null)
				return l;
			int v = p.toInt();
			if (v >= org.apache.log4j.Priority.FATAL_INT)
				return org.apache.logging.log4j.Level.FATAL;
			if (v >= org.apache.log4j.Priority.ERROR_INT)
				return org.apache.logging.log4j.Level.ERROR;
			if (v >= org.apache.log4j.Priority.WARN_INT)
				return org.apache.logging.log4j.Level.WARN;
			if (v >= org.apache.log4j.Priority.INFO_INT)
				return org.apache.logging.log4j.Level.INFO;
			if (v >= org.apache.log4j.Priority.DEBUG_INT)
				return org.apache.logging.log4j.Level.DEBUG;
			return org.apache.logging.log4j.Level.TRACE;
		}
	}

	// ------------------------------------------------------------------ property names

	private static final String PROPERTY_NAME_BASE = "http://www.reportingstandard.com/";
	public static final String PROP_PROCESSORS_SEQUENCE = PROPERTY_NAME_BASE + "properties/processors-sequence";
	public static final String PROP_LOG_LEVEL = PROPERTY_NAME_BASE + "properties/log-level";
	public static final String PROP_DTS_RESOLVER = PROPERTY_NAME_BASE + "properties/dts-resolver";
	public static final String PROP_XBRL_VERSION = PROPERTY_NAME_BASE + "properties/xbrl-version";
	public static final String PROP_X_EQUAL = PROPERTY_NAME_BASE + "properties/x-equal";
	public static final String PROP_S_EQUAL = PROPERTY_NAME_BASE + "properties/s-equal";
	public static final String PROP_SHOW_EXACTITUDE_DETAILS = PROPERTY_NAME_BASE + "properties/show-exactitude-details";
	public static final String PROP_GENERAL_VARIABLE_SCHEMA_AWARE = PROPERTY_NAME_BASE + "FormulaProcessor/GeneralVariableSchemaAware";
	public static final String PROP_CACHE_ENABLE = PROPERTY_NAME_BASE + "properties/dts-store-cache-enable";
	public static final String PROP_FAIL_FAST = PROPERTY_NAME_BASE + "properties/fail-fast";
	/** Default of processors-sequence when the caller gives none */
	public static final String DEFAULT_PROCESSORS_SEQUENCE = "XBRL21Core";

	/** Classpath manifests listing processors and function libraries */
	private static final String MANIFEST = "RSXBRLMANIFEST/xbrlprocessors.properties";

	// ------------------------------------------------------------------ static state

	private static final Object LCK_static = new Object();
	private static volatile DTSContainer staticContainer = null;
	private static boolean creatingStaticContainer = false;

	/**
	 * Role and arcrole URIs have one code each, shared by every container, so that the codes of the
	 * standard roles held by the static container are valid in all containers.
	 */
	private static final Map<String, Integer> roleURICodes = new HashMap<String, Integer>();
	private static final List<String> roleCodeURIs = new ArrayList<String>();
	private static final Map<String, Integer> arcroleURICodes = new HashMap<String, Integer>();
	private static final List<String> arcroleCodeURIs = new ArrayList<String>();

	private static final Set<String> standardArcroles = new HashSet<String>(java.util.Arrays.asList(
			"http://www.xbrl.org/2003/arcrole/fact-footnote",
			"http://www.xbrl.org/2003/arcrole/concept-label",
			"http://www.xbrl.org/2003/arcrole/concept-reference",
			"http://www.xbrl.org/2003/arcrole/parent-child",
			"http://www.xbrl.org/2003/arcrole/summation-item",
			"http://www.xbrl.org/2003/arcrole/general-special",
			"http://www.xbrl.org/2003/arcrole/essence-alias",
			"http://www.xbrl.org/2003/arcrole/similar-tuples",
			"http://www.xbrl.org/2003/arcrole/requires-element"));

	private static final String LINKBASE_NS = "http://www.xbrl.org/2003/linkbase";
	private static final Set<QName> standardExtendedLinks = new HashSet<QName>(java.util.Arrays.asList(
			new QName(LINKBASE_NS, "labelLink"),
			new QName(LINKBASE_NS, "referenceLink"),
			new QName(LINKBASE_NS, "calculationLink"),
			new QName(LINKBASE_NS, "definitionLink"),
			new QName(LINKBASE_NS, "presentationLink"),
			new QName(LINKBASE_NS, "footnoteLink")));

	/**
	 * Built-in table of the processors no code registers: name to the class of its factory, or of
	 * the processor itself (with a static create(DTSContainer) or a constructor taking the
	 * container). More entries come from the classpath manifests.
	 */
	private static final Map<String, String> builtInProcessors = new LinkedHashMap<String, String>();
	static {
		builtInProcessors.put("XBRL21Core", "com.elbeno.xbrl.om.XBRLCoreProcessorFactory");
		builtInProcessors.put("XBRLDimensions", "com.elbeno.xbrl.om.xdt.XDTProcessorFactory");
		builtInProcessors.put("XBRLFormula", "com.elbeno.xbrl.om.formula.XBRLFormulaProcessorFactory");
		builtInProcessors.put("XBRLTable", "com.elbeno.xbrl.om.table.XBRLTableProcessorFactory");
		builtInProcessors.put("calc11", "com.elbeno.xbrl.om.c11.C11ProcessorFactory");
		builtInProcessors.put("UTR", "com.elbeno.xbrl.om.utr.UTRProcessorFactory");
		builtInProcessors.put("GPLabels", "com.elbeno.xbrl.om.gpl.GPLProcessorFactory");
		builtInProcessors.put("RSAutoFill", "com.elbeno.xbrl.om.autofill.AutoFillProcessorFactory");
		builtInProcessors.put("AppPropsProcessor", "com.elbeno.xbrl.om.approps.XBRLAppPropsProcessorFactory");
		builtInProcessors.put("AutoCalculation", "com.elbeno.xbrl.om.instance.autocalculation.AutoCalculationProcessorFactory");
		builtInProcessors.put("RSCustomCodes", "com.elbeno.xbrl.om.customcodes.CustomCodesProcessorFactory");
		builtInProcessors.put("RSTable", "com.elbeno.xbrl.om.rstable.RSTableProcessorFactory");
		builtInProcessors.put("iXBRL", "com.elbeno.xbrl.om.ixbrl.IXBRLProcessorFactory");
		builtInProcessors.put("ESEF", "com.elbeno.xbrl.adins.esef.ESEFProcessorFactory");
		builtInProcessors.put("EFM", "com.elbeno.xbrl.adins.efm.EFMProcessorFactory");
		builtInProcessors.put("CHTQ", "com.elbeno.xbrl.om.quality.QualityCheckProcessorFactory");
		builtInProcessors.put("oim", "com.elbeno.xbrl.om.oim.OIMProcessorFactory");
		builtInProcessors.put("RSRenderingHints", "com.elbeno.xbrl.om.renderhints.RenderHintsProcessorFactory");
		builtInProcessors.put("EBA", "com.elbeno.xbrl.adins.eba.EBAProcessor");
		builtInProcessors.put("ExtensibleEnumerations", "com.elbeno.xbrl.om.xenum.ExtensibleEnumerationsProcessor");
		builtInProcessors.put("ExtensibleEnumerations2", "com.elbeno.xbrl.om.xenum2.ExtensibleEnumerations2Processor");
		builtInProcessors.put("RSXQUERYFormula", "com.elbeno.xbrl.formula.FlFormulaProcessor");
	}

	/** Processors found in the manifests: name to class name */
	private static Map<String, String> manifestProcessors = null;
	/** Function library factories found in the manifests (class names) */
	private static List<String> manifestLibraries = null;

	// ------------------------------------------------------------------ instance state

	private final ContainerProperties properties;
	private volatile Status status = Status.CLEARED;
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private final Map<String, Integer> bannedEvents = new HashMap<String, Integer>();
	private final Map<String, Integer> delayedEventNames = new HashMap<String, Integer>();
	private final List<PropertyChangeEvent> delayedEvents = new ArrayList<PropertyChangeEvent>();
	private final Map<DocumentInfo, List<PropertyChangeListener>> changeIdListeners = new IdentityHashMap<DocumentInfo, List<PropertyChangeListener>>();
	private final Map<XMLFragment, List<XMLFragment>> batches = new IdentityHashMap<XMLFragment, List<XMLFragment>>();

	private String name = null;
	private int serializationMethod = 2;
	private volatile boolean stopRequested = false;
	private DTSLoadingBarInterface bar = null;

	// Saxon
	private Processor configuration = null;
	private Processor fastConfiguration = null;
	private SchemaCompiler schemaCompiler = null;
	private SchemaCompiler fastSchemaCompiler = null;
	/** Schemas compiled during discovery, given to the fast processor at the end of it */
	private final List<Source> pendingFastSources = new ArrayList<Source>();
	private URIResolver dtsURIResolver = null;
	private XBRLSchemaURIResolver schemaURIResolver = null;
	private final Set<Integer> compiledSchemas = new HashSet<Integer>();

	// validation
	private XBRLValidationReport validationReport = null;
	private XBRLValidationReport underValidationReport = null;
	private XBRLInstance underEvaluationInstance = null;
	private XBRLlrrAndRelationshipConstraints lrrChecker = null;

	// URI codes and documents
	private final Map<URI, Integer> uriCodes = new HashMap<URI, Integer>();
	private final Map<Integer, URI> codeURIs = new HashMap<Integer, URI>();
	private int nextURICode = 0;
	private int nextDocumentKey = 0;
	private final Map<Integer, XBRLDTSDocument> codeDocuments = new HashMap<Integer, XBRLDTSDocument>();
	private final Map<Integer, XMLDocumentURI> cache = new LinkedHashMap<Integer, XMLDocumentURI>();
	/** Changes with every change of the cache; the namespace index is rebuilt when it changed */
	private int cacheVersion = 0;
	private int namespaceIndexVersion = -1;
	private Map<String, List<XBRLTaxonomy>> namespaceIndex = null;
	private final Set<Integer> dtsKeys = new LinkedHashSet<Integer>();
	private final Map<Integer, Set<Integer>> children = new HashMap<Integer, Set<Integer>>();
	private final Map<Integer, Set<Integer>> parents = new HashMap<Integer, Set<Integer>>();
	private final Map<String, List<Source>> sourcesByNamespace = new HashMap<String, List<Source>>();
	private final List<URI> rootURIs = new ArrayList<URI>();
	private URI rootURI = null;
	/** The report package the entry point lies in, as its META-INF/taxonomyPackage.xml tells it; or null */
	private TaxonomyPackageURIResolver.TaxonomyPackage reportPackage = null;
	private final Set<URI> noNormalURIs = new LinkedHashSet<URI>();
	private final Set<String> seenNamespaces = new LinkedHashSet<String>();
	private final List<Object[]> topLevelSchemaUsage = new ArrayList<Object[]>();
	private final Set<Integer> inlineDocuments = new LinkedHashSet<Integer>();

	// resources
	private final Map<Integer, XBRLResource> resources = new LinkedHashMap<Integer, XBRLResource>();
	private final Map<NodeInfo, XBRLResource> resourcesByNode = new IdentityHashMap<NodeInfo, XBRLResource>();
	private int nextResourceCode = 0;
	/** The roles of the resources, gathered when first asked for; null after the resources change */
	private Set<String> resourceRoles = null;

	// roles, arcroles and bases
	private final Map<String, List<XBRLRoleType>> roleTypes = new LinkedHashMap<String, List<XBRLRoleType>>();
	private final Map<String, List<XBRLArcroleType>> arcroleTypes = new LinkedHashMap<String, List<XBRLArcroleType>>();
	private final Map<QName, Map<Integer, DTSBase>> bases = new LinkedHashMap<QName, Map<Integer, DTSBase>>();
	private final Map<QName, Set<Integer>> baseRoleCodes = new LinkedHashMap<QName, Set<Integer>>();

	// processors
	private final Map<String, XBRLPlugInProcessor> processors = new LinkedHashMap<String, XBRLPlugInProcessor>();
	/** Processors whose configure(Properties) has run */
	private final java.util.Set<XBRLPlugInProcessor> configuredProcessors = java.util.Collections.synchronizedSet(java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<XBRLPlugInProcessor, Boolean>()));
	private final Set<String> compiledProcessors = new HashSet<String>();
	private final Set<String> processorsInCreation = new HashSet<String>();
	private Properties variablesForProcessors = null;

	// helpers
	private boolean infosetRead = false;
	private KeyElementsInterceptorHelper keyElementsInterceptorHelper = null;
	private AtomicComparerHelper atomicComparator = null;
	private StringCache stringCache = null;
	private final Map<Class<?>, EqualsCache<?>> equalsCaches = new HashMap<Class<?>, EqualsCache<?>>();

	/**
	 * The properties of a container. A key that is not set falls back to the default value that
	 * the processors register in {@link DTSContainerPropertiesHelper}.
	 */
	private static class ContainerProperties extends Properties {
		private static final long serialVersionUID = -1748092271720617425L;

		@Override
		public String getProperty(String key) {
			String value = super.getProperty(key);
			if (value == null) {
				Object def = DTSContainerPropertiesHelper.getPropertyDefaultValue(key);
				if (def != null)
					value = def.toString();
			}
			return value;
		}
	}

	// ------------------------------------------------------------------ creation

	/**
	 * Creates the container with its own schema-aware processor that shares the given name pool and
	 * document numbers, and its own fast processor.
	 */
	private DTSContainer(Processor compatibleWith, Properties p) {
		properties = new ContainerProperties();
		if (p != null) {
			for (Map.Entry<Object, Object> e : p.entrySet()) {
				properties.put(e.getKey(), e.getValue());
			}
			// values that come from the defaults of p
			for (String k : p.stringPropertyNames()) {
				if (!properties.containsKey(k))
					properties.setProperty(k, p.getProperty(k));
			}
		}
		if (properties.getProperty(PROP_PROCESSORS_SEQUENCE) == null)
			properties.setProperty(PROP_PROCESSORS_SEQUENCE, DEFAULT_PROCESSORS_SEQUENCE);

		applyLogLevel();

		Processor poolOwner = compatibleWith;
		if (poolOwner == null) {
			DTSContainer sc = staticContainer;
			if (sc != null)
				poolOwner = sc.configuration;
		}
		configuration = poolOwner == null ? XMLTools.newProcessor(true) : getCompatibleProcessor(poolOwner, true);
		// the fast processor knows the schemas too (XPath over the typed trees is compiled with it)
		// but validates nothing
		fastConfiguration = getCompatibleProcessor(configuration, true);
		validationReport = new XBRLValidationReport(this);
		setUpConfiguration();
	}

	/**
	 * Installs the resolver chain, the schema URI resolver, the error listener and the schema
	 * compiler in the schema-aware configuration, and the base XBRL schemas in the compiler.
	 */
	private void setUpConfiguration() {
		Configuration cfg = configuration.getUnderlyingConfiguration();
		dtsURIResolver = makeDefaultResolverChain(cfg);
		cfg.setURIResolver(dtsURIResolver);
		fastConfiguration.getUnderlyingConfiguration().setURIResolver(dtsURIResolver);
		cfg.setErrorListener(new XBRLSchemaErrorListener());
		schemaURIResolver = new XBRLSchemaURIResolver(this);
		schemaURIResolver.setConfiguration(cfg);
		if (cfg instanceof EnterpriseConfiguration) {
			EnterpriseConfiguration ec = (EnterpriseConfiguration) cfg;
			ec.setSchemaURIResolver(schemaURIResolver);
			schemaCompiler = ec.newSchemaCompiler();
			schemaCompiler.setErrorListener(new XBRLSchemaErrorListener());
			try {
				loadBaseSchemas(configuration, schemaCompiler);
				schemaCompiler.compile();
			} catch (XBRLSchemaException | SaxonApiException | SchemaException e) {
				log.error("The base XBRL schemas cannot be loaded into the configuration", e);
			}
			// XBRL documents are validated strictly
			ec.setSchemaValidationMode(Validation.STRICT);
		}
		Configuration fcfg = fastConfiguration.getUnderlyingConfiguration();
		if (fcfg instanceof EnterpriseConfiguration) {
			((EnterpriseConfiguration) fcfg).setSchemaURIResolver(schemaURIResolver);
			fastSchemaCompiler = ((EnterpriseConfiguration) fcfg).newSchemaCompiler();
			fastSchemaCompiler.setErrorListener(new XBRLSchemaErrorListener());
			compileIntoFast(null);
		}
	}

	/**
	 * Adds the base XBRL schemas (and those the processors of the sequence need) to the compiler.
	 */
	private void loadBaseSchemas(Processor p, SchemaCompiler sc) throws XBRLSchemaException, SaxonApiException {
		XBRL.loadInitialSchemas(p, sc, properties);
		if (Boolean.parseBoolean(properties.getProperty(PROPERTY_NAME_BASE + "properties/always_add_ref_2006_02_27_schema_to_DTS", "false"))) {
			XBRL.loadSchema("http://www.xbrl.org/2006/ref-2006-02-27.xsd", p, sc);
		}
	}

	/**
	 * Compiles the base schemas and the given (reusable) sources into the fast processor too.
	 * Errors are reported by the compilation into the schema-aware processor, not here.
	 */
	private void compileIntoFast(List<Source> sources) {
		if (fastSchemaCompiler == null)
			return;
		try {
			loadBaseSchemas(fastConfiguration, fastSchemaCompiler);
			if (sources != null) {
				for (Source s : sources) {
					if (s.getSystemId() == null || fastSchemaCompiler.getExistingSchemaDocument(s.getSystemId(), null) == null)
						fastSchemaCompiler.addSchemaSource(s);
				}
			}
			fastSchemaCompiler.compile();
		} catch (XBRLSchemaException | SaxonApiException | SchemaException | RuntimeException e) {
			if (log.isDebugEnabled())
				log.debug("Schemas of the fast processor: " + e.getMessage());
		}
	}

	/**
	 * The default chain of a container: jar/zip URIs, built-in documents, taxonomy packages, zip
	 * cascade catalogs, OASIS catalogs, the dynamic cache (unless storing into it) and at the end
	 * the standard resolver.
	 */
	private URIResolver makeDefaultResolverChain(Configuration cfg) {
		StandardURIResolver standard = new StandardURIResolver(cfg);
		XBRLSchemaURIResolver schemas = new XBRLSchemaURIResolver(null);
		URIResolver last;
		if (!Boolean.parseBoolean(properties.getProperty(PROP_CACHE_ENABLE))) {
			DynamicCacheCatalogResolver dynamic = new DynamicCacheCatalogResolver(schemas);
			dynamic.setNextResolver(standard);
			last = dynamic;
		} else {
			last = standard;
		}
		DTSCatalogURIResolver catalog = new DTSCatalogURIResolver(last);
		ZipCascadeURIResolver zip = new ZipCascadeURIResolver((URIResolver) catalog);
		TaxonomyPackageURIResolver packages = new TaxonomyPackageURIResolver((URIResolver) zip);
		LocalResourceURIResolver local = new LocalResourceURIResolver((URIResolver) packages);
		return new ZipJarURIResolver((URIResolver) local);
	}

	private void applyLogLevel() {
		String level = properties.getProperty(PROP_LOG_LEVEL);
		if (level != null && level.trim().length() > 0) {
			org.apache.logging.log4j.Level l = org.apache.logging.log4j.Level.toLevel(level.trim(), null);
			if (l != null) {
				try {
					org.apache.logging.log4j.core.config.Configurator.setLevel(log.getName(), l);
				} catch (RuntimeException e) {
					log.warn("Log level " + level + " cannot be set: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Applies what the properties ask for at creation: the DTS resolver object.
	 */
	private void applyCreationProperties() {
		Object resolverFactory = properties.get(PROP_DTS_RESOLVER);
		if (resolverFactory instanceof HasCreateDTSUriResolver) {
			((HasCreateDTSUriResolver) resolverFactory).createAndRegisterDTSUriResolver(this);
		}
	}

	/**
	 * Checks the licence of the library (feature API).
	 */
	private static void checkLicense() throws LicenseVerificationException {
		Platform.getVerifier().verifyFeature("API", Messages.getString("DTSContainer.LicenseError"));
	}

	public static DTSContainer newEmptyContainer() throws LicenseVerificationException {
		return newEmptyContainer((Properties) null);
	}

	/**
	 * Creates a new empty container.
	 *
	 * @param p properties of the container (copied), may be null
	 * @return the container
	 * @throws LicenseVerificationException when the licence does not allow the use of the library
	 */
	public static DTSContainer newEmptyContainer(Properties p) throws LicenseVerificationException {
		checkLicense();
		getStaticContainer();
		DTSContainer dts = new DTSContainer(null, p);
		dts.applyCreationProperties();
		return dts;
	}

	/**
	 * Creates a container whose schema-aware processor shares the name pool and the document
	 * numbers of the given one, so the nodes of both can be compared and merged.
	 */
	public static DTSContainer newCompatibleContainer(Processor cfg, Properties p) throws LicenseVerificationException {
		checkLicense();
		getStaticContainer();
		DTSContainer dts = new DTSContainer(cfg, p);
		dts.applyCreationProperties();
		return dts;
	}

	public static DTSContainer newCompatibleContainer(DTSContainer d, Properties p) throws LicenseVerificationException {
		return newCompatibleContainer(d == null ? null : d.getConfiguration(), p);
	}

	/**
	 * The process-wide container. It holds the standard role and arcrole types and the name pool
	 * every other container shares. Its creation does not touch the standard role and arcrole
	 * types (they register themselves in it during their own class initialisation).
	 */
	public static DTSContainer getStaticContainer() {
		DTSContainer sc = staticContainer;
		if (sc != null)
			return sc;
		synchronized (LCK_static) {
			if (staticContainer == null && !creatingStaticContainer) {
				creatingStaticContainer = true;
				try {
					staticContainer = new DTSContainer(null, null);
				} finally {
					creatingStaticContainer = false;
				}
			}
			return staticContainer;
		}
	}

	/**
	 * A container that holds the DTS of all the given containers (the union of their roots).
	 */
	public static DTSContainer mergeDTSs(DTSContainer... dtss) throws LicenseVerificationException {
		Processor cfg = (dtss != null && dtss.length > 0 && dtss[0] != null) ? dtss[0].getConfiguration() : null;
		Properties p = (dtss != null && dtss.length > 0 && dtss[0] != null) ? dtss[0].getProperties() : null;
		DTSContainer merged = newCompatibleContainer(cfg, p);
		LinkedHashSet<URI> roots = new LinkedHashSet<URI>();
		if (dtss != null) {
			for (DTSContainer d : dtss) {
				if (d == null)
					continue;
				for (URI u : d.getRootURIs()) {
					XMLDocumentURI doc = d.cacheGet(u);
					// instances are not part of the merged DTS, their schemas are
					if (doc instanceof XBRLInstance) {
						for (Integer child : d.getChildren(doc.getDTSKey())) {
							XBRLDTSDocument c = d.getCodeDocument(child);
							if (c instanceof XMLDocumentURI && !(c instanceof XBRLInstance) && ((XMLDocumentURI) c).getDocumentURI() != null)
								roots.add(((XMLDocumentURI) c).getDocumentURI());
						}
					} else {
						roots.add(u);
					}
				}
			}
		}
		if (!roots.isEmpty()) {
			try {
				merged.load(roots.toArray(new URI[roots.size()]));
			} catch (DTSDiscoveryException e) {
				// recorded in the validation report of the merged container, which is in status ERROR
				XMLTools.noopExceptionIgnored(e);
			}
		}
		return merged;
	}

	/**
	 * A new processor that shares the name pool and the document number allocator of p (and its
	 * resolvers when schema aware), so that nodes of both can be mixed.
	 */
	public static Processor getCompatibleProcessor(Processor p, boolean schemaAware) {
		Processor compatible = XMLTools.newProcessor(schemaAware);
		if (p == null)
			return compatible;
		Configuration src = p.getUnderlyingConfiguration();
		Configuration dst = compatible.getUnderlyingConfiguration();
		dst.setNamePool(src.getNamePool());
		dst.setDocumentNumberAllocator(src.getDocumentNumberAllocator());
		if (src.getURIResolver() != null)
			dst.setURIResolver(src.getURIResolver());
		if (schemaAware && (src instanceof EnterpriseConfiguration) && (dst instanceof EnterpriseConfiguration)) {
			if (((EnterpriseConfiguration) src).getSchemaURIResolver() != null)
				((EnterpriseConfiguration) dst).setSchemaURIResolver(((EnterpriseConfiguration) src).getSchemaURIResolver());
		}
		return compatible;
	}

	/**
	 * Folder for temporary documents (with a trailing '/').
	 */
	public static URI getTempURL() {
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		URI u = tmp.getAbsoluteFile().toURI();
		String s = u.toString();
		if (!s.endsWith("/"))
			u = URI.create(s + "/");
		return u;
	}

	/**
	 * @return true for the arcroles defined by XBRL 2.1
	 */
	public static boolean isStandardArcrole(String arcroleURI) {
		return arcroleURI != null && standardArcroles.contains(arcroleURI);
	}

	/**
	 * @return true for the six extended links of XBRL 2.1 (label, reference, calculation,
	 *         definition, presentation and footnote links)
	 */
	public static boolean isStandardExtendedLink(QName el) {
		return el != null && standardExtendedLinks.contains(new QName(el.getNamespaceURI(), el.getLocalPart()));
	}

	// ------------------------------------------------------------------ stop and progress bar

	@Override
	public void stop() {
		stopRequested = true;
	}

	@Override
	public void registerBar(DTSLoadingBarInterface bar) {
		this.bar = bar;
	}

	public DTSLoadingBarInterface getRegisteredBar() {
		return bar;
	}

	/**
	 * @return false when the work may go on; after {@link #stop()} it throws an
	 *         XBRLInterruptedException that ends the running load or validation
	 */
	public boolean shouldStop() {
		if (stopRequested) {
			throw new XBRLInterruptedException();
		}
		return false;
	}

	private void barMessage(String key, Object arg) {
		DTSLoadingBarInterface b = bar;
		if (b != null) {
			String text = arg == null ? Messages.getString(key) : String.format(Messages.getString(key), arg);
			b.setMessage(text, arg == null ? null : arg.toString());
		}
	}

	// ------------------------------------------------------------------ status and events

	public Status getStatus() {
		return status;
	}

	private void setStatus(Status newStatus) {
		Status old = status;
		status = newStatus;
		firePropertyChangeEvent("STATUS_CHANGED", old, newStatus);
	}

	public void addPropertyChangeListener(String name, PropertyChangeListener l) {
		pcs.addPropertyChangeListener(name, l);
	}

	public void removePropertyChangeListener(String name, PropertyChangeListener l) {
		pcs.removePropertyChangeListener(name, l);
	}

	public PropertyChangeListener[] getPropertyChangeListeners(String name) {
		return pcs.getPropertyChangeListeners(name);
	}

	/**
	 * Fires the event to the listeners of its name, unless the name is banned (dropped) or delayed
	 * (queued until the delaying call ends). The event is delivered even when old and new values
	 * are equal. Listeners may remove themselves while the event is delivered.
	 */
	public void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
		PropertyChangeEvent evt = new PropertyChangeEvent(this, name, oldValue, newValue);
		if ("IxbrlStart".equals(name) && newValue instanceof XMLDocumentURI && ((XMLDocumentURI) newValue).getDocumentURICode() != null) {
			// the entry points that are inline XBRL documents make a document set
			inlineDocuments.add(((XMLDocumentURI) newValue).getDocumentURICode());
		}
		synchronized (bannedEvents) {
			if (name != null && bannedEvents.containsKey(name))
				return;
			if (name != null && delayedEventNames.containsKey(name)) {
				delayedEvents.add(evt);
				return;
			}
		}
		deliver(evt);
	}

	private void deliver(PropertyChangeEvent evt) {
		PropertyChangeListener[] ls = evt.getPropertyName() == null ? pcs.getPropertyChangeListeners() : pcs.getPropertyChangeListeners(evt.getPropertyName());
		for (PropertyChangeListener l : ls) {
			l.propertyChange(evt);
		}
	}

	/**
	 * Runs c while the named events are dropped.
	 *
	 * @return the result of c
	 */
	public <T> T banEvents(Callable<T> c, String... names) throws Exception {
		synchronized (bannedEvents) {
			for (String n : names)
				bannedEvents.merge(n, 1, Integer::sum);
		}
		try {
			return c.call();
		} finally {
			synchronized (bannedEvents) {
				for (String n : names) {
					Integer v = bannedEvents.get(n);
					if (v == null || v <= 1)
						bannedEvents.remove(n);
					else
						bannedEvents.put(n, v - 1);
				}
			}
		}
	}

	/**
	 * Runs r while the named events are queued; they are fired in their order once r ends.
	 */
	public void delayEvents(Runnable r, String... names) {
		synchronized (bannedEvents) {
			for (String n : names)
				delayedEventNames.merge(n, 1, Integer::sum);
		}
		List<PropertyChangeEvent> toFire = new ArrayList<PropertyChangeEvent>();
		try {
			r.run();
		} finally {
			synchronized (bannedEvents) {
				for (String n : names) {
					Integer v = delayedEventNames.get(n);
					if (v == null || v <= 1)
						delayedEventNames.remove(n);
					else
						delayedEventNames.put(n, v - 1);
				}
				for (Iterator<PropertyChangeEvent> it = delayedEvents.iterator(); it.hasNext();) {
					PropertyChangeEvent e = it.next();
					if (!delayedEventNames.containsKey(e.getPropertyName())) {
						toFire.add(e);
						it.remove();
					}
				}
			}
		}
		for (PropertyChangeEvent e : toFire) {
			deliver(e);
		}
	}

	/**
	 * Registers a listener of the element id changes of a document.
	 */
	public void addChangeIdListener(DocumentInfo doc, PropertyChangeListener l) {
		if (doc == null || l == null)
			return;
		synchronized (changeIdListeners) {
			List<PropertyChangeListener> ls = changeIdListeners.get(doc);
			if (ls == null) {
				ls = new ArrayList<PropertyChangeListener>(1);
				changeIdListeners.put(doc, ls);
			}
			if (!containsIdentity(ls, l))
				ls.add(l);
		}
	}

	public void removeChangeIdListener(DocumentInfo doc) {
		if (doc == null)
			return;
		synchronized (changeIdListeners) {
			changeIdListeners.remove(doc);
		}
	}

	/**
	 * Tells the id listeners of f's document that the id of f changed.
	 */
	public void fireChangeIdEvent(XMLFragment f, String oldId, String newId) throws XBRLInconsistentDTSException {
		if (f == null)
			return;
		List<PropertyChangeListener> ls;
		synchronized (changeIdListeners) {
			List<PropertyChangeListener> l = changeIdListeners.get(f.getPhysicalRoot());
			if (l == null)
				return;
			ls = new ArrayList<PropertyChangeListener>(l);
		}
		PropertyChangeEvent evt = new PropertyChangeEvent(f, "id", oldId, newId);
		try {
			for (PropertyChangeListener l : ls)
				l.propertyChange(evt);
		} catch (RuntimeException e) {
			if (e.getCause() instanceof XBRLInconsistentDTSException)
				throw (XBRLInconsistentDTSException) e.getCause();
			throw e;
		}
	}

	/**
	 * Collects a child to add to parent in one go by {@link #commitBatch(XMLFragment)}.
	 */
	public void addNodeToBatch(XMLFragment parent, XMLFragment child) {
		synchronized (batches) {
			List<XMLFragment> l = batches.get(parent);
			if (l == null) {
				l = new ArrayList<XMLFragment>();
				batches.put(parent, l);
			}
			l.add(child);
		}
	}

	public void commitBatch(XMLFragment parent) {
		List<XMLFragment> l;
		synchronized (batches) {
			l = batches.remove(parent);
		}
		if (l != null && !l.isEmpty()) {
			parent.addChildArray(l.toArray(new XMLFragment[l.size()]));
		}
	}

	// ------------------------------------------------------------------ loading

	public XBRLDocument load(URI u) throws DTSDiscoveryException, LicenseVerificationException {
		XBRLDocument[] r = load(new URI[] { u });
		return r == null ? null : r[0];
	}

	public XBRLDocument load(Source s) throws DTSDiscoveryException, LicenseVerificationException {
		XBRLDocument[] r = load(new Source[] { s });
		return r == null ? null : r[0];
	}

	public XBRLDocument[] load(URI[] u) throws DTSDiscoveryException, LicenseVerificationException {
		return loadInPackage(u, null);
	}

	public XBRLDocument[] load(Source[] s) throws DTSDiscoveryException, LicenseVerificationException {
		URI[] uris = new URI[s.length];
		for (int i = 0; i < s.length; i++) {
			String sid = s[i] == null ? null : s[i].getSystemId();
			uris[i] = sid == null ? null : toURI(sid);
		}
		return loadInPackage(uris, s);
	}

	/**
	 * Loads with the report package of the entry points (e.g. "jar:/dir/rp.zip!rp/reports/report.xhtml")
	 * declared meanwhile.
	 */
	private XBRLDocument[] loadInPackage(URI[] uris, Source[] sources) throws DTSDiscoveryException, LicenseVerificationException {
		for (URI u : uris)
			if (reportPackage == null)
				reportPackage = readReportPackage(u);
		TaxonomyPackageURIResolver.TaxonomyPackage tp = reportPackage;
		if (tp != null)
			TaxonomyPackageURIResolver.declareInjectedPackage(tp);
		try {
			return doLoad(uris, sources);
		} finally {
			if (tp != null)
				TaxonomyPackageURIResolver.undeclareInjectedPackage(tp);
		}
	}

	/**
	 * @return the package of the zip an entry point "jar:/dir/rp.zip!entry" lies in (as
	 *         ZipJarURIResolver reads such URIs), read by the taxonomy package reader; null when the
	 *         URI is no such entry or the zip has no valid package metadata
	 */
	private static TaxonomyPackageURIResolver.TaxonomyPackage readReportPackage(URI u) {
		if (u == null || !"jar".equalsIgnoreCase(u.getScheme()) || u.isOpaque())
			return null;
		int pos = u.getPath().indexOf('!');
		File zip = pos > 0 ? new File(u.getPath().substring(0, pos)) : null;
		if (zip == null || !zip.isFile())
			return null;
		try {
			return TaxonomyPackageURIResolver.loadTaxonomyPackageFromFile(zip);
		} catch (com.elbeno.xbrl.om.resolvers.errors.TPValidationException | RuntimeException e) {
			if (log.isDebugEnabled())
				log.debug("No report package metadata in " + zip + ": " + e.getMessage());
			return null;
		}
	}

	private URI toURI(String s) {
		try {
			return new URI(s);
		} catch (URISyntaxException e) {
			return URI.create(URITools.encodeUri(s));
		}
	}

	/**
	 * Discovery of every entry point, then schema validation (the documents are rebuilt with the
	 * schema-aware configuration), then the reading of the object model.
	 */
	private XBRLDocument[] doLoad(URI[] uris, Source[] sources) throws DTSDiscoveryException, LicenseVerificationException {
		stopRequested = false;
		infosetRead = false;
		compiledProcessors.clear();
		XBRLDocument[] result = new XBRLDocument[uris.length];
		if (bar != null)
			bar.setStopable(this);

		// processors of the sequence exist before loading, so their listeners see the load
		for (String n : getProcessorsSequence()) {
			getOrCreateProcessor(n);
		}

		URIResolver head = dtsURIResolver;
		try {
			setStatus(Status.DISCOVERY);
			if (head instanceof DTSCascadeURIResolver)
				((DTSCascadeURIResolver) head).startDTSDiscovery();
			XMLDocumentURI[] docs = new XMLDocumentURI[uris.length];
			for (int i = 0; i < uris.length; i++) {
				URI uri = uris[i];
				if (uri != null) {
					uri = absoluteURI(uri);
					if (!rootURIs.contains(uri))
						rootURIs.add(uri);
					if (rootURI == null)
						rootURI = uri;
				}
				barMessage("DTSContainer.bar.processing.text", uri);
				Source src = sources == null ? null : sources[i];
				XMLDocumentURI doc;
				if (uri == null) {
					Integer code = getNewURICode(null);
					doc = XBRLDocument.createDocument(this, code, src, true, null);
				} else {
					doc = XBRLDocument.createDocument(this, uri, src, true, null);
				}
				if (doc instanceof XBRLInstance)
					addDocumentToDTS(doc);
				else if (doc.getDocumentURICode() != null && !cache.containsKey(doc.getDocumentURICode()))
					cachePut(doc);
				docs[i] = doc;
				doc.discoverDTS(null);
				shouldStop();
			}
			setStatus(Status.DISCOVERED);
			flushPendingFastSources();

			setStatus(Status.SCHEMAVALIDATION);
			loadIntoConfiguration();
			shouldStop();

			setStatus(Status.INFOSET);
			readInfoset();
			for (XBRLDocument d : getDocumentsInReadingOrder()) {
				shouldStop();
				d.readInfoset();
			}
			buildNetworks();
			firePropertyChangeEvent("RoletypeValidateRoleRef", null, this);
			firePropertyChangeEvent("RelationshipEnd", null, this);

			for (int i = 0; i < docs.length; i++) {
				XMLDocumentURI current = docs[i];
				if (current != null && current.getDTSKey() != null) {
					XBRLDTSDocument d = codeDocuments.get(current.getDTSKey());
					if (d instanceof XMLDocumentURI)
						current = (XMLDocumentURI) d;
				}
				if (current != null && current.getDocumentURICode() != null && cache.get(current.getDocumentURICode()) != null)
					current = cache.get(current.getDocumentURICode());
				result[i] = current instanceof XBRLDocument ? (XBRLDocument) current : null;
			}
			// the processors of the sequence compile their resources before LOADED, so that the
			// listeners of LOADED find them (EBA links filing indicators to the compiled tables)
			for (String n : getProcessorsSequence()) {
				XBRLPlugInProcessor p = getProcessor(n);
				if (p instanceof XBRLCompilableProcessor && compiledProcessors.add(n)) {
					XBRLValidationReport cr = ((XBRLCompilableProcessor) p).compileResources();
					if (cr != null)
						getValidationReport().merge(cr);
				}
			}
			setStatus(Status.LOADED);
			return result;
		} catch (DTSDiscoveryException e) {
			getValidationReport().addException(new XBRLValidationException(510, e));
			setStatus(Status.ERROR);
			throw e;
		} catch (XBRLInterruptedException e) {
			log.info("DTS loading interrupted");
			setStatus(Status.ERROR);
			return null;
		} catch (XBRLValidationException e) {
			getValidationReport().addException(e);
			setStatus(Status.ERROR);
			throw notValid(e, uris);
		} catch (XBRLRuntimeException e) {
			addRuntimeProblem(e);
			setStatus(Status.ERROR);
			throw notValid(e.getValidationException() != null ? e.getValidationException() : e, uris);
		} catch (RuntimeException e) {
			log.error("Error loading the DTS", e);
			getValidationReport().addException(new XBRLValidationException(800, e));
			setStatus(Status.ERROR);
			return null;
		} finally {
			if (head instanceof DTSCascadeURIResolver)
				((DTSCascadeURIResolver) head).endDTSDiscovery();
			if (bar != null)
				bar.setStopable(null);
		}
	}

	/** The failure of a load whose documents are not valid, named by its first entry point */
	private DTSDiscoveryException notValid(Exception cause, URI[] uris) {
		return new DTSDiscoveryException(DTSDiscoveryException.EMBEDED_XBRL_VALIDATION_EXCEPTION, cause,
				uris.length == 0 || uris[0] == null ? URI.create("") : absoluteURI(uris[0]));
	}

	private URI absoluteURI(URI u) {
		if (u.isAbsolute())
			return URI.create(URITools.fixFileSchemeURIToString(u.normalize()));
		URI base = getBaseURI();
		return URI.create(URITools.fixFileSchemeURIToString(base.resolve(u).normalize()));
	}

	/**
	 * Builds the base sets (networks of relationships) of every base of the DTS, for the arcroles
	 * its extended links use, so that the relationships of concepts and resources can be navigated
	 * once the DTS is loaded. Problems go to the validation report of the container.
	 */
	private void buildNetworks() {
		List<DTSBase> all = new ArrayList<DTSBase>();
		synchronized (bases) {
			for (Map<Integer, DTSBase> m : bases.values())
				all.addAll(m.values());
		}
		for (DTSBase b : all) {
			shouldStop();
			Set<Integer> codes = new LinkedHashSet<Integer>();
			for (Iterator<Integer> it = b.getExtendedLinkCodes(); it.hasNext();) {
				XBRLExtendedLink el = getXBRLExtendedLink(it.next());
				if (el == null)
					continue;
				try {
					for (Iterator<XBRLArcroleType> at = el.getArcroles(); at.hasNext();) {
						XBRLArcroleType a = at.next();
						if (a != null && a.getCode() != null)
							codes.add(a.getCode());
					}
				} catch (XBRLRuntimeException e) {
					if (e instanceof XBRLInterruptedException)
						throw e;
					addRuntimeProblem(e);
				}
			}
			for (Integer code : codes) {
				XBRLArcroleType a = getArcroleType(code);
				if (a == null)
					continue;
				try {
					b.getBaseSetRelationshipsIterator(a, getValidationReport());
				} catch (XBRLRuntimeException e) {
					if (e instanceof XBRLInterruptedException)
						throw e;
					addRuntimeProblem(e);
				}
			}
		}
	}

	private void addRuntimeProblem(XBRLRuntimeException e) {
		if (e.getValidationException() != null)
			getValidationReport().addException(e.getValidationException());
		else if (e.getInconsistency() != null)
			getValidationReport().addInconsistency(e.getInconsistency());
		else
			getValidationReport().addException(new XBRLValidationException(e.getCode(), e));
	}

	/**
	 * Documents of the DTS: taxonomies, then linkbases, then instances and the others.
	 */
	private List<XBRLDocument> getDocumentsInReadingOrder() {
		List<XBRLDocument> tax = new ArrayList<XBRLDocument>();
		List<XBRLDocument> lbs = new ArrayList<XBRLDocument>();
		List<XBRLDocument> rest = new ArrayList<XBRLDocument>();
		for (XMLDocumentURI d : new ArrayList<XMLDocumentURI>(cache.values())) {
			if (d instanceof XBRLTaxonomy)
				tax.add((XBRLDocument) d);
			else if (d instanceof XBRLLinkbase)
				lbs.add((XBRLDocument) d);
			else if (d instanceof XBRLDocument)
				rest.add((XBRLDocument) d);
		}
		tax.addAll(lbs);
		tax.addAll(rest);
		return tax;
	}

	/**
	 * DTS-wide part of the object model reading, called first by every document's readInfoset: it
	 * runs once per load and reads the taxonomies before the linkbases that refer to their
	 * concepts.
	 */
	public void readInfoset() throws XBRLValidationException {
		if (infosetRead)
			return;
		infosetRead = true;
		for (XMLDocumentURI d : new ArrayList<XMLDocumentURI>(cache.values())) {
			if (d instanceof XBRLTaxonomy)
				((XBRLTaxonomy) d).readInfoset();
		}
	}

	/**
	 * After the discovery, every document is rebuilt under the schema-aware configuration.
	 */
	public void loadIntoConfiguration() throws XBRLValidationException {
		HashSet<Integer> loaded = new HashSet<Integer>();
		for (XMLDocumentURI d : new ArrayList<XMLDocumentURI>(cache.values())) {
			if (d instanceof XBRLDocument) {
				try {
					((XBRLDocument) d).loadIntoConfiguration(this, loaded);
				} catch (LicenseVerificationException e) {
					throw new XBRLValidationException(800, e);
				}
			}
		}
		for (XMLDocumentURI d : new ArrayList<XMLDocumentURI>(cache.values())) {
			if (d instanceof XBRLTaxonomy)
				registerSchemaIds((XBRLTaxonomy) d);
		}
	}

	/**
	 * The id attributes of the components of a schema document are of type xs:ID (schema for
	 * schemas): the elements that carry one are in the id table of the document, so that
	 * shorthand pointers (locators, typedDomainRef, roleRef) reach them.
	 */
	private static void registerSchemaIds(XBRLTaxonomy t) {
		XBRLDocumentRootNode root = t.getDocumentRootNode();
		if (root == null || root.getPhysicalRoot() == null)
			return;
		Map<String, NodeInfo> ids = XBRLDocument.getOrCreateTableId(root.getPhysicalRoot());
		net.sf.saxon.tree.iter.AxisIterator it = root.iterateAxis(net.sf.saxon.om.AxisInfo.DESCENDANT_OR_SELF, net.sf.saxon.pattern.NodeKindTest.ELEMENT);
		NodeInfo e;
		while ((e = it.next()) != null) {
			String id = e.getAttributeValue("", "id");
			if (id != null && !id.isEmpty() && !ids.containsKey(id.trim()))
				ids.put(id.trim(), e);
		}
	}

	/**
	 * Compiles the schema of the taxonomy into the schema-aware configuration (once per document).
	 */
	public void loadIntoConfiguration(XBRLTaxonomy t) throws SchemaException {
		if (t == null || schemaCompiler == null)
			return;
		Integer code = t.getDocumentURICode();
		if (code != null && compiledSchemas.contains(code))
			return;
		Source s = schemaSourceOf(t);
		if (s == null)
			return;
		URI u = t.getDocumentURI();
		if (u != null && schemaCompiler.getExistingSchemaDocument(u.toString(), t.getTargetNamespace()) != null) {
			if (code != null)
				compiledSchemas.add(code);
			return;
		}
		schemaCompiler.addSchemaSource(s);
		try {
			schemaCompiler.compile();
		} finally {
			// during the discovery the fast processor only parses: it gets the schemas at its end
			if (status == Status.DISCOVERY) {
				synchronized (pendingFastSources) {
					pendingFastSources.add(s);
				}
			} else {
				compileIntoFast(Collections.singletonList(s));
			}
		}
		if (code != null)
			compiledSchemas.add(code);
		// a taxonomy loaded outside a discovery (late load): the schemas it imports, which the
		// compilation read, become taxonomies of the container as a discovery would make them
		if (!isInDTS(t))
			for (Iterator<XBRLImport> it = t.getImports(); it.hasNext();)
				it.next().getContent();
	}

	private void flushPendingFastSources() {
		List<Source> l;
		synchronized (pendingFastSources) {
			if (pendingFastSources.isEmpty())
				return;
			l = new ArrayList<Source>(pendingFastSources);
			pendingFastSources.clear();
		}
		compileIntoFast(l);
	}

	private Source schemaSourceOf(XBRLTaxonomy t) {
		Source s = null;
		try {
			XdmNode n = t.getOldDocument();
			if (n != null && n.getUnderlyingNode() != null)
				s = n.getUnderlyingNode();
		} catch (RuntimeException e) {
			s = null;
		}
		if (s == null && t.getDocumentRootNode() != null)
			s = t.getDocumentRootNode().getPhysicalRoot();
		if (s != null && t.getDocumentURI() != null)
			s.setSystemId(t.getDocumentURI().toString());
		return s;
	}

	/**
	 * Loads the schemas extended links outside XBRL 2.1 may need: the base schemas and those of the
	 * namespaces used in the DTS that are known as official ones.
	 */
	public void loadExtraSchemas() throws XBRLSchemaException {
		if (schemaCompiler == null)
			return;
		try {
			loadExtraSchemas(configuration, schemaCompiler);
			schemaCompiler.compile();
			if (fastSchemaCompiler != null) {
				loadExtraSchemas(fastConfiguration, fastSchemaCompiler);
				compileIntoFast(null);
			}
		} catch (SaxonApiException | SchemaException e) {
			throw new XBRLSchemaException(e);
		}
	}

	private void loadExtraSchemas(Processor p, SchemaCompiler sc) throws XBRLSchemaException, SaxonApiException {
		loadBaseSchemas(p, sc);
		Configuration cfg = p.getUnderlyingConfiguration();
		for (String ns : new ArrayList<String>(seenNamespaces)) {
			if (cfg.isSchemaAvailable(ns))
				continue;
			URI official = XBRL.getStaticURIforNamespace(ns);
			if (official != null)
				XBRL.loadSchema(official.toString(), p, sc);
		}
	}

	/**
	 * Recompiles the schema set of the configuration from the current content of the taxonomies,
	 * so that types and elements added to them become visible.
	 */
	public void recompile() throws Exception {
		Configuration cfg = configuration.getUnderlyingConfiguration();
		if (!(cfg instanceof EnterpriseConfiguration))
			return;
		EnterpriseConfiguration ec = (EnterpriseConfiguration) cfg;
		javax.xml.transform.ErrorListener el = schemaCompiler == null ? new XBRLSchemaErrorListener() : schemaCompiler.getErrorListener();
		ec.clearSchemaCache();
		schemaCompiler = ec.newSchemaCompiler();
		schemaCompiler.setErrorListener(el);
		compiledSchemas.clear();
		loadBaseSchemas(configuration, schemaCompiler);
		List<Source> sources = new ArrayList<Source>();
		for (XBRLTaxonomy t : GeneralIterable.asIterator(getTaxonomies())) {
			XBRLDocumentRootNode root = t.getDocumentRootNode();
			if (root == null)
				continue;
			Source s = root.getPhysicalRoot();
			if (t.getDocumentURI() != null)
				s.setSystemId(t.getDocumentURI().toString());
			URI u = t.getDocumentURI();
			if (u != null && schemaCompiler.getExistingSchemaDocument(u.toString(), t.getTargetNamespace()) != null)
				continue;
			schemaCompiler.addSchemaSource(s);
			sources.add(s);
			if (t.getDocumentURICode() != null)
				compiledSchemas.add(t.getDocumentURICode());
		}
		try {
			schemaCompiler.compile();
		} finally {
			Configuration fcfg = fastConfiguration.getUnderlyingConfiguration();
			if (fcfg instanceof EnterpriseConfiguration) {
				((EnterpriseConfiguration) fcfg).clearSchemaCache();
				fastSchemaCompiler = ((EnterpriseConfiguration) fcfg).newSchemaCompiler();
				fastSchemaCompiler.setErrorListener(new XBRLSchemaErrorListener());
				compileIntoFast(sources);
			}
		}
	}

	/**
	 * Builds a document with the schema-aware configuration and the given tree model.
	 */
	public XdmNode buildDocument(Source s, XBRLTreeModelSchema tm) throws SaxonApiException {
		net.sf.saxon.s9api.DocumentBuilder db = XMLTools.newDocumentBuilder(configuration, tm, configuration.getSchemaManager() == null ? null : configuration.getSchemaManager().newSchemaValidator());
		if (s != null && s.getSystemId() != null) {
			try {
				db.setBaseURI(new URI(s.getSystemId()));
			} catch (URISyntaxException e) {
				XMLTools.noopExceptionIgnored(e);
			}
		}
		return db.build(s);
	}

	/**
	 * Resolves a document URI with the DTS resolver chain. A document of the DTS that is only in
	 * memory is returned from its tree.
	 *
	 * @return the source or null when not found
	 */
	public Source resolve(URI u) throws TransformerException {
		if (u == null)
			return null;
		Source s = null;
		TransformerException problem = null;
		URIResolver r = getDTSURIResolver();
		if (r != null) {
			try {
				s = r.resolve(u.toString(), null);
			} catch (TransformerException e) {
				problem = e;
			}
		}
		if (s == null) {
			XMLDocumentURI d = cacheGet(u);
			if (d instanceof XBRLDocument && d.getDocumentRootNode() != null) {
				s = d.getDocumentRootNode().getPhysicalRoot();
			}
		}
		if (s == null && problem != null)
			throw problem;
		return s;
	}

	/**
	 * Tries to use the source as an instance of this already loaded DTS (no new taxonomy is
	 * loaded).
	 *
	 * @param src a Source, a MultiDTSValidationFile or an XBRLInstance
	 * @param verifyLevel 10 = the schemaRefs of the instance must be documents of this DTS; 20 = the
	 *        instance is also built and read against the DTS without errors
	 * @return the instance or null when it does not belong to this DTS
	 */
	public XBRLInstance isInstanceOfThisDTS(Object src, int verifyLevel) {
		try {
			if (src instanceof XBRLInstance) {
				XBRLInstance i = (XBRLInstance) src;
				if (i.getContainer() == this)
					return i;
				src = i.getDocument().asSource();
			}
			byte[] content = null;
			String systemId = null;
			if (src instanceof MultiDTSValidationFile) {
				MultiDTSValidationFile f = (MultiDTSValidationFile) src;
				try (InputStream is = f.getInputStream()) {
					content = readAll(is);
				}
				File file = f.getInstanceFile();
				systemId = file != null ? file.toURI().toString() : f.getName();
			} else if (src instanceof StreamSource && (((StreamSource) src).getInputStream() != null)) {
				try (InputStream is = ((StreamSource) src).getInputStream()) {
					content = readAll(is);
				}
				systemId = ((StreamSource) src).getSystemId();
			} else if (src instanceof Source) {
				systemId = ((Source) src).getSystemId();
			} else {
				return null;
			}

			// level 10: the schemaRefs must point to documents of this DTS
			Source first = content != null ? new StreamSource(new ByteArrayInputStream(content), systemId) : (Source) src;
			XdmNode node = fastConfiguration.newDocumentBuilder().build(first);
			XPathCompiler xc = fastConfiguration.newXPathCompiler();
			xc.declareNamespace("link", LINKBASE_NS);
			xc.declareNamespace("xlink", "http://www.w3.org/1999/xlink");
			XPathSelector sel = xc.compile("/*/link:schemaRef/@xlink:href").load();
			sel.setContextItem(node);
			XdmValue hrefs = sel.evaluate();
			if (hrefs.size() == 0)
				return null;
			URI base = systemId == null ? getBaseURI() : toURI(systemId);
			for (XdmItem item : hrefs) {
				URI target = URITools.removeFragment(base.resolve(item.getStringValue().trim()));
				XMLDocumentURI d = cacheGet(target);
				if (!(d instanceof XBRLTaxonomy) || !dtsKeys.contains(d.getDTSKey()))
					return null;
			}

			Source second = content != null ? new StreamSource(new ByteArrayInputStream(content), systemId) : (content == null && src instanceof Source ? (Source) src : null);
			if (second == null)
				second = node.asSource();
			XBRLValidationReport before = new XBRLValidationReport(this);
			before.merge(getValidationReport());
			XBRLInstance instance = new XBRLInstance(this, second, false);
			if (verifyLevel >= 20) {
				int errors = countExceptions(getValidationReport());
				instance.readInfoset();
				if (countExceptions(getValidationReport()) > errors) {
					validationReport = before;
					return null;
				}
			}
			return instance;
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug("Not an instance of this DTS: " + e.getMessage());
			return null;
		}
	}

	private static int countExceptions(XBRLValidationReport r) {
		int n = 0;
		for (Iterator<XBRLValidationException> it = r.getExceptions(); it.hasNext(); it.next())
			n++;
		return n;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) > 0)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	/**
	 * Records that a document (from) refers directly to the schema of namespace ns.
	 */
	public void collectTopLevelSchemaUsage(URI from, String ns, URI schema, boolean topLevel) {
		synchronized (topLevelSchemaUsage) {
			topLevelSchemaUsage.add(new Object[] { from, ns, schema, Boolean.valueOf(topLevel) });
		}
	}

	/**
	 * Records a namespace declared in a discovered document.
	 */
	public void informPossibleNamespaceGhist(String ns) {
		if (ns != null) {
			synchronized (seenNamespaces) {
				seenNamespaces.add(ns);
			}
		}
	}

	/**
	 * First step of every discoverDTS.
	 *
	 * @return true if the document (or another object for the same document) is already part of
	 *         the DTS, so the discovery must not go on; otherwise the document is added to the DTS
	 *         and false is returned
	 */
	public boolean isDocumentInDTSAndProcess(XBRLDTSDocument d) throws DTSDiscoveryException, LicenseVerificationException {
		if (d == null)
			return true;
		Integer key = d.getDTSKey();
		synchronized (dtsKeys) {
			if (key != null && dtsKeys.contains(key))
				return true;
			if (d instanceof XMLDocumentURI) {
				Integer code = ((XMLDocumentURI) d).getDocumentURICode();
				XMLDocumentURI cached = code == null ? null : cache.get(code);
				if (cached != null && cached != d && cached.getDTSKey() != null && dtsKeys.contains(cached.getDTSKey()))
					return true;
			}
		}
		addDocumentToDTS(d);
		return false;
	}

	/**
	 * Makes the document a member of the DTS (its DTS key, the document cache, the indexes).
	 */
	public void addDocumentToDTS(XBRLDTSDocument d) {
		if (d == null)
			return;
		Integer key = d.getDTSKey();
		synchronized (dtsKeys) {
			if (key != null) {
				dtsKeys.add(key);
				codeDocuments.put(key, d);
			}
		}
		if (d instanceof XMLDocumentURI) {
			XMLDocumentURI x = (XMLDocumentURI) d;
			if (x.getDocumentURICode() != null)
				cachePut(x);
		}
	}

	public void delDocumentFromDTS(XBRLDTSDocument d) {
		if (d == null)
			return;
		Integer key = d.getDTSKey();
		synchronized (dtsKeys) {
			if (key != null)
				dtsKeys.remove(key);
		}
		if (d instanceof XMLDocumentURI) {
			Integer code = ((XMLDocumentURI) d).getDocumentURICode();
			if (code != null && cache.get(code) == d)
				cacheRemove(code);
		}
	}

	/**
	 * The document was rebuilt: the new object takes the place of the old one under the same DTS
	 * key (and URI code).
	 */
	public void replaceDocument(Integer dtsKey, XBRLDTSDocument newDoc) {
		if (dtsKey == null || newDoc == null)
			return;
		synchronized (dtsKeys) {
			codeDocuments.put(dtsKey, newDoc);
		}
		if (newDoc instanceof XMLDocumentURI) {
			XMLDocumentURI x = (XMLDocumentURI) newDoc;
			if (x.getDocumentURICode() != null)
				cache.put(x.getDocumentURICode(), x);
			cacheVersion++;
		}
	}

	public void setDocumentCode(XBRLDTSDocument d) {
		if (d == null || d.getDTSKey() == null)
			return;
		synchronized (dtsKeys) {
			codeDocuments.put(d.getDTSKey(), d);
		}
	}

	// ------------------------------------------------------------------ URI codes and documents

	private static URI uriKey(URI u) {
		return u == null ? null : URITools.removeFragment(u);
	}

	/**
	 * @return the code of the URI (without fragment), allocated when new; a null URI always gets a
	 *         new code
	 */
	public Integer getNewURICode(URI u) {
		synchronized (uriCodes) {
			URI k = uriKey(u);
			if (k != null) {
				Integer c = uriCodes.get(k);
				if (c != null)
					return c;
			}
			Integer c = Integer.valueOf(nextURICode++);
			if (k != null) {
				uriCodes.put(k, c);
				if (!k.equals(k.normalize()))
					noNormalURIs.add(k);
			}
			codeURIs.put(c, k);
			return c;
		}
	}

	public Integer getURICode(URI u) {
		if (u == null)
			return null;
		synchronized (uriCodes) {
			return uriCodes.get(uriKey(u));
		}
	}

	public URI getCodeURI(Integer c) {
		if (c == null)
			return null;
		synchronized (uriCodes) {
			return codeURIs.get(c);
		}
	}

	/**
	 * The code now stands for the new URI.
	 */
	public void replaceURICode(Integer c, URI u) {
		if (c == null)
			return;
		synchronized (uriCodes) {
			URI old = codeURIs.get(c);
			if (old != null && c.equals(uriCodes.get(old)))
				uriCodes.remove(old);
			URI k = uriKey(u);
			codeURIs.put(c, k);
			if (k != null)
				uriCodes.put(k, c);
			if (old != null) {
				int i = rootURIs.indexOf(old);
				if (i >= 0 && k != null)
					rootURIs.set(i, k);
				if (old.equals(rootURI))
					rootURI = k;
			}
		}
	}

	public Integer getNextDocumentKeyCode() {
		synchronized (dtsKeys) {
			return Integer.valueOf(nextDocumentKey++);
		}
	}

	public XBRLDTSDocument getCodeDocument(Integer key) {
		if (key == null)
			return null;
		synchronized (dtsKeys) {
			return codeDocuments.get(key);
		}
	}

	public void removeCodeDocument(Integer key) {
		if (key == null)
			return;
		synchronized (dtsKeys) {
			codeDocuments.remove(key);
			dtsKeys.remove(key);
		}
	}

	public boolean cacheContains(Integer uriCode) {
		return uriCode != null && cache.containsKey(uriCode);
	}

	public XMLDocumentURI cacheGet(URI u) {
		Integer c = getURICode(u);
		return c == null ? null : cache.get(c);
	}

	public XMLDocumentURI cacheGet(Integer uriCode) {
		return uriCode == null ? null : cache.get(uriCode);
	}

	public void cachePut(XMLDocumentURI d) {
		if (d == null || d.getDocumentURICode() == null)
			return;
		cache.put(d.getDocumentURICode(), d);
		cacheVersion++;
	}

	public void cacheRemove(Integer uriCode) {
		if (uriCode != null)
			cache.remove(uriCode);
		cacheVersion++;
	}

	/**
	 * @return the one resource object of the node n, created with class cls when the node is not a
	 *         resource object yet
	 */
	public XBRLResource cacheResource(XBRLExtendedLink el, NodeInfo n, Class<? extends XBRLResource> cls) {
		if (n == null)
			return null;
		synchronized (resources) {
			XBRLResource r = resourcesByNode.get(n);
			if (r != null)
				return r;
			if (n instanceof XBRLResource) {
				r = (XBRLResource) n;
			} else if (n instanceof XMLFragment) {
				Class<? extends XBRLResource> c = cls == null ? XBRLResource.class : cls;
				try {
					Constructor<? extends XBRLResource> k = c.getConstructor(XBRLExtendedLink.class, XMLFragment.class);
					r = k.newInstance(el, (XMLFragment) n);
				} catch (ReflectiveOperationException e) {
					try {
						r = new XBRLResource(el, (XMLFragment) n);
					} catch (RuntimeException e1) {
						log.warn("Resource cannot be created for " + n.getDisplayName() + ": " + e1.getMessage());
						return null;
					}
				}
			} else {
				return null;
			}
			addResource(r);
			resourcesByNode.put(n, r);
			return r;
		}
	}

	/**
	 * @return the taxonomies of the cache with target namespace ns
	 */
	public Iterator<XBRLTaxonomy> cacheSchemaByNamespace(String ns) {
		return taxonomiesOf(ns).iterator();
	}

	/**
	 * The taxonomies of the cache with target namespace ns, from an index rebuilt when the cache
	 * changed (an entry whose namespace changed since is checked again, and a miss is confirmed by
	 * a full scan).
	 */
	private List<XBRLTaxonomy> taxonomiesOf(String ns) {
		String key = ns == null ? "" : ns;
		List<XBRLTaxonomy> found = null;
		synchronized (cache) {
			if (namespaceIndex == null || namespaceIndexVersion != cacheVersion) {
				Map<String, List<XBRLTaxonomy>> idx = new HashMap<String, List<XBRLTaxonomy>>();
				for (XMLDocumentURI d : cache.values()) {
					if (d instanceof XBRLTaxonomy) {
						String tns = ((XBRLTaxonomy) d).getTargetNamespace();
						String k = tns == null ? "" : tns;
						List<XBRLTaxonomy> l = idx.get(k);
						if (l == null) {
							l = new ArrayList<XBRLTaxonomy>(1);
							idx.put(k, l);
						}
						l.add((XBRLTaxonomy) d);
					}
				}
				namespaceIndex = idx;
				namespaceIndexVersion = cacheVersion;
			}
			found = namespaceIndex.get(key);
		}
		List<XBRLTaxonomy> r = new ArrayList<XBRLTaxonomy>();
		if (found != null) {
			for (XBRLTaxonomy t : found)
				if (sameNamespace(key, t.getTargetNamespace()))
					r.add(t);
		}
		if (r.isEmpty()) {
			for (XMLDocumentURI d : new ArrayList<XMLDocumentURI>(cache.values())) {
				if (d instanceof XBRLTaxonomy && sameNamespace(key, ((XBRLTaxonomy) d).getTargetNamespace()))
					r.add((XBRLTaxonomy) d);
			}
			if (!r.isEmpty()) {
				synchronized (cache) {
					namespaceIndex = null;
				}
			}
		}
		return r;
	}

	private static boolean sameNamespace(String a, String b) {
		if (a == null || a.isEmpty())
			return b == null || b.isEmpty();
		return a.equals(b);
	}

	public void addSourceToCacheByNamespace(String ns, Source s) {
		if (s == null)
			return;
		synchronized (sourcesByNamespace) {
			List<Source> l = sourcesByNamespace.get(ns);
			if (l == null) {
				l = new ArrayList<Source>();
				sourcesByNamespace.put(ns, l);
			}
			l.add(s);
		}
	}

	public Iterator<Source> getResolvedSourcesByNamespace(String ns) {
		synchronized (sourcesByNamespace) {
			List<Source> l = sourcesByNamespace.get(ns);
			return l == null ? Collections.<Source> emptyIterator() : new ArrayList<Source>(l).iterator();
		}
	}

	// graph of documents (DTS keys)

	public boolean addChild(Integer parentKey, Integer childKey) {
		return edge(children, parentKey, childKey, true);
	}

	public void removeChild(Integer parentKey, Integer childKey) {
		edge(children, parentKey, childKey, false);
	}

	public void removeAllChildren(Integer key) {
		synchronized (children) {
			children.remove(key);
		}
	}

	public Set<Integer> getChildren(Integer key) {
		synchronized (children) {
			Set<Integer> s = children.get(key);
			return s == null ? new LinkedHashSet<Integer>() : new LinkedHashSet<Integer>(s);
		}
	}

	public void addParent(Integer childKey, Integer parentKey) {
		edge(parents, childKey, parentKey, true);
	}

	public boolean removeParent(Integer childKey, Integer parentKey) {
		return edge(parents, childKey, parentKey, false);
	}

	public void removeAllParent(Integer key) {
		synchronized (parents) {
			parents.remove(key);
		}
	}

	public Set<Integer> getParents(Integer key) {
		synchronized (parents) {
			Set<Integer> s = parents.get(key);
			return s == null ? new LinkedHashSet<Integer>() : new LinkedHashSet<Integer>(s);
		}
	}

	public int getParentsCount(Integer key) {
		synchronized (parents) {
			Set<Integer> s = parents.get(key);
			return s == null ? 0 : s.size();
		}
	}

	private static boolean edge(Map<Integer, Set<Integer>> m, Integer from, Integer to, boolean add) {
		if (from == null || to == null)
			return false;
		synchronized (m) {
			Set<Integer> s = m.get(from);
			if (add) {
				if (s == null) {
					s = new LinkedHashSet<Integer>();
					m.put(from, s);
				}
				return s.add(to);
			}
			boolean r = s != null && s.remove(to);
			if (s != null && s.isEmpty())
				m.remove(from);
			return r;
		}
	}

	// URIs

	public URI getRootURI() {
		return rootURI;
	}

	public void setRootURI(URI u) {
		rootURI = u;
		if (u != null && !rootURIs.contains(u))
			rootURIs.add(u);
	}

	public URI[] getRootURIs() {
		return rootURIs.toArray(new URI[rootURIs.size()]);
	}

	/**
	 * @return the base to resolve relative URIs against: the root URI or the working directory
	 */
	public URI getBaseURI() {
		if (rootURI != null && rootURI.isAbsolute())
			return rootURI;
		return new File("").getAbsoluteFile().toURI();
	}

	/**
	 * @return u relative to the folder of the root URI when possible, u itself otherwise
	 */
	public URI getRelativeURI(URI u) {
		if (u == null)
			return null;
		if (rootURI == null || !rootURI.isAbsolute())
			return u;
		try {
			URI folder = rootURI.resolve(".");
			return folder.relativize(u);
		} catch (RuntimeException e) {
			return u;
		}
	}

	public URI getRelativeURI(String u) {
		if (u == null)
			return null;
		return getRelativeURI(toURI(u));
	}

	/**
	 * @return the URIs met during discovery that are not in normal form
	 */
	public Set<URI> getNoNormalURIs() {
		synchronized (uriCodes) {
			return new LinkedHashSet<URI>(noNormalURIs);
		}
	}

	// ------------------------------------------------------------------ lookups

	private List<XBRLTaxonomy> taxonomiesInDTS() {
		List<XBRLTaxonomy> l = new ArrayList<XBRLTaxonomy>();
		for (XMLDocumentURI d : new ArrayList<XMLDocumentURI>(cache.values())) {
			if (d instanceof XBRLTaxonomy)
				l.add((XBRLTaxonomy) d);
		}
		return l;
	}

	/**
	 * @return the concept (item, tuple or element declaration) with that name, or null
	 */
	public XMLElementDefinition getConcept(QName q) {
		if (q == null)
			return null;
		for (XBRLTaxonomy t : taxonomiesOf(q.getNamespaceURI())) {
			if (t.getTaxonomyRootNode() == null)
				continue;
			XMLElementDefinition e = t.getElementDefinitionByName(q.getLocalPart());
			if (e != null)
				return e;
		}
		return null;
	}

	public Iterator<XMLElementDefinition> getConcepts() {
		List<XMLElementDefinition> l = new ArrayList<XMLElementDefinition>();
		for (XBRLTaxonomy t : taxonomiesInDTS()) {
			if (t.getTaxonomyRootNode() == null)
				continue;
			for (Iterator<XMLElementDefinition> it = t.getConcepts(); it.hasNext();)
				l.add(it.next());
		}
		return l.iterator();
	}

	/**
	 * Removes the concept from its taxonomy (which fires ConceptDel), with the relationships from and
	 * to it and the resources left without any relationship; the documents changed are marked
	 * modified.
	 */
	public void delConcept(QName q) throws XBRLInconsistentDTSException {
		XMLElementDefinition e = getConcept(q);
		if (e == null)
			return;
		List<XBRLRelationship> rels = new ArrayList<XBRLRelationship>();
		for (Iterator<XBRLRelationship> it = e.getFromRelationships(); it.hasNext();)
			rels.add(it.next());
		for (Iterator<XBRLRelationship> it = e.getToRelationships(); it.hasNext();)
			rels.add(it.next());
		for (XBRLRelationship r : rels) {
			XBRLExtendedLink link = r.getParentXBRL();
			link.removeRelationship(r);
			XMLFragment other = r.getFrom() == e ? r.getTo() : r.getFrom();
			if (other instanceof XBRLResource
					&& other.getNumberOfFromRelationships() + other.getNumberOfToRelationships() == 0)
				((XBRLResource) other).getParentXBRL().removeResource((XBRLResource) other);
			link.getParentDocument().setModified(true);
		}
		for (XBRLTaxonomy t : taxonomiesInDTS()) {
			if (sameNamespace(q.getNamespaceURI(), t.getTargetNamespace()) && t.getTaxonomyRootNode() != null
					&& t.getElementDefinitionByName(q.getLocalPart()) == e) {
				t.delElement(e);
				t.setModified(true);
				return;
			}
		}
	}

	public Iterator<XBRLItem> getItemDeclarations() {
		List<XBRLItem> l = new ArrayList<XBRLItem>();
		for (XBRLTaxonomy t : taxonomiesInDTS()) {
			for (Iterator<XBRLItem> it = t.getItems(); it.hasNext();)
				l.add(it.next());
		}
		return l.iterator();
	}

	public Iterator<XBRLTuple> getTupleDeclarations() {
		List<XBRLTuple> l = new ArrayList<XBRLTuple>();
		for (XBRLTaxonomy t : taxonomiesInDTS()) {
			for (Iterator<XBRLTuple> it = t.getTuples(); it.hasNext();)
				l.add(it.next());
		}
		return l.iterator();
	}

	/**
	 * @return the type of that name compiled into the configuration, or null
	 */
	public XBRLXSDTypeDefinition getTypeDefinition(QName q) {
		if (q == null)
			return null;
		Configuration cfg = configuration.getUnderlyingConfiguration();
		NamePool pool = cfg.getNamePool();
		int fp = pool.getFingerprint(q.getNamespaceURI() == null ? "" : q.getNamespaceURI(), q.getLocalPart());
		if (fp == -1)
			return null;
		SchemaType type = cfg.getSchemaType(fp);
		if (type == null)
			return null;
		return new XBRLXSDTypeDefinition(this, type, q);
	}

	public Iterator<XBRLTaxonomy> getTaxonomies() {
		return taxonomiesInDTS().iterator();
	}

	public XBRLTaxonomy getTaxonomyByURI(URI u) {
		XMLDocumentURI d = cacheGet(u);
		return d instanceof XBRLTaxonomy ? (XBRLTaxonomy) d : null;
	}

	public XBRLTaxonomy getTaxonomyByCode(Integer key) {
		XBRLDTSDocument d = getCodeDocument(key);
		return d instanceof XBRLTaxonomy ? (XBRLTaxonomy) d : null;
	}

	/**
	 * @return the taxonomies with target namespace ns (never null)
	 */
	public Iterator<XBRLTaxonomy> getTaxonomyByNamespace(String ns) {
		return cacheSchemaByNamespace(ns);
	}

	/**
	 * @return the taxonomies with target namespace ns that were discovered in this DTS
	 */
	public Iterator<XBRLTaxonomy> getTaxonomyByNamespaceInDts(String ns) {
		List<XBRLTaxonomy> l = new ArrayList<XBRLTaxonomy>();
		for (XBRLTaxonomy t : taxonomiesOf(ns)) {
			if (isInDTS(t))
				l.add(t);
		}
		return l.iterator();
	}

	private boolean isInDTS(XBRLDTSDocument d) {
		Integer k = d.getDTSKey();
		synchronized (dtsKeys) {
			return k != null && dtsKeys.contains(k);
		}
	}

	public Iterator<Integer> getTaxonomyCodes() {
		List<Integer> l = new ArrayList<Integer>();
		for (XBRLTaxonomy t : taxonomiesInDTS())
			l.add(t.getDTSKey());
		return l.iterator();
	}

	public Iterator<URI> getTaxonomyURIs() {
		List<URI> l = new ArrayList<URI>();
		for (XBRLTaxonomy t : taxonomiesInDTS()) {
			if (t.getDocumentURI() != null)
				l.add(t.getDocumentURI());
		}
		return l.iterator();
	}

	public boolean isTaxonomy(Integer key) {
		return getCodeDocument(key) instanceof XBRLTaxonomy;
	}

	/**
	 * @return true when a schema of that namespace is in the DTS
	 */
	public boolean isTaxonomyLoadedByNamespace(String ns) {
		return !taxonomiesOf(ns).isEmpty();
	}

	public Iterator<XBRLLinkbase> getLinkbases() {
		List<XBRLLinkbase> l = new ArrayList<XBRLLinkbase>();
		for (XMLDocumentURI d : new ArrayList<XMLDocumentURI>(cache.values())) {
			if (d instanceof XBRLLinkbase)
				l.add((XBRLLinkbase) d);
		}
		return l.iterator();
	}

	public XBRLLinkbase getLinkbaseByURI(URI u) {
		XMLDocumentURI d = cacheGet(u);
		return d instanceof XBRLLinkbase ? (XBRLLinkbase) d : null;
	}

	public XBRLLinkbase getLinkbaseByCode(Integer key) {
		XBRLDTSDocument d = getCodeDocument(key);
		return d instanceof XBRLLinkbase ? (XBRLLinkbase) d : null;
	}

	public Iterator<URI> getLinkbaseURIs() {
		List<URI> l = new ArrayList<URI>();
		for (XMLDocumentURI d : new ArrayList<XMLDocumentURI>(cache.values())) {
			if (d instanceof XBRLLinkbase && d.getDocumentURI() != null)
				l.add(d.getDocumentURI());
		}
		return l.iterator();
	}

	public boolean isLinkbase(Integer key) {
		return getCodeDocument(key) instanceof XBRLLinkbase;
	}

	public Iterator<URI> getInstanceURIs() {
		List<URI> l = new ArrayList<URI>();
		for (XMLDocumentURI d : new ArrayList<XMLDocumentURI>(cache.values())) {
			if (d instanceof XBRLInstance && d.getDocumentURI() != null)
				l.add(d.getDocumentURI());
		}
		return l.iterator();
	}

	public XBRLInstance getInstanceByURI(Integer uriCode) {
		XMLDocumentURI d = cacheGet(uriCode);
		return d instanceof XBRLInstance ? (XBRLInstance) d : null;
	}

	public XBRLExtendedLink getXBRLExtendedLink(Integer key) {
		XBRLDTSDocument d = getCodeDocument(key);
		return d instanceof XBRLExtendedLink ? (XBRLExtendedLink) d : null;
	}

	public Iterator<XBRLResource> getResources() {
		synchronized (resources) {
			return new ArrayList<XBRLResource>(resources.values()).iterator();
		}
	}

	/**
	 * @return a resource of the link equal to r (same name, role, language and content), or null
	 */
	public XBRLResource getSimilarResource(XBRLResource r, XBRLExtendedLink link) {
		if (r == null || link == null)
			return null;
		List<XBRLResource> l;
		synchronized (resources) {
			l = new ArrayList<XBRLResource>(resources.values());
		}
		for (XBRLResource o : l) {
			if (o == r || o.getParent() != link)
				continue;
			if (!o.getDisplayName().equals(r.getDisplayName()))
				continue;
			if (!equalsNull(o.getLang(), r.getLang()))
				continue;
			if (!equalsNull(o.getRoleType(), r.getRoleType()))
				continue;
			if (!o.getStringValue().equals(r.getStringValue()))
				continue;
			return o;
		}
		return null;
	}

	private static boolean equalsNull(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Finds a relationship of the DTS.
	 *
	 * @param linkRole role of the extended link
	 * @param type name of the extended link or of the arc (null for any)
	 * @param arcrole arcrole of the relationship
	 * @param attrs attributes (XBRLAttribute) the relationship must carry, may be null
	 * @param from source of the relationship (null for any)
	 * @param to target of the relationship (null for any)
	 * @return the relationship or null
	 */
	public XMLFragment getRelationship(String linkRole, QName type, String arcrole, Vector<?> attrs, XMLFragment from, XMLFragment to) {
		XBRLArcroleType at = getStaticArcroleTypeByURI(arcrole);
		if (at == null)
			return null;
		QName[] linkTypes;
		synchronized (bases) {
			linkTypes = baseRoleCodes.keySet().toArray(new QName[0]);
		}
		for (QName lt : linkTypes) {
			for (Iterator<XBRLRoleType> rit = getBaseRoles(lt); rit.hasNext();) {
				XBRLRoleType rt = rit.next();
				if (linkRole != null && linkRole.length() > 0 && !linkRole.equals(rt.getRoleAndArcroleURI()))
					continue;
				DTSBase b = getBase(lt, rt);
				DTSBaseSet bs = b == null ? null : b.getBaseSet(at);
				if (bs == null)
					continue;
				for (XBRLRelationship rel : bs) {
					if (from != null && !from.equals(rel.getFrom()))
						continue;
					if (to != null && !to.equals(rel.getTo()))
						continue;
					if (type != null && !sameName(type, lt) && !sameName(type, rel.getType()))
						continue;
					if (!hasAttributes(rel, attrs))
						continue;
					return rel;
				}
			}
		}
		return null;
	}

	private static boolean sameName(QName a, QName b) {
		return b != null && a.getLocalPart().equals(b.getLocalPart()) && sameNamespace(a.getNamespaceURI(), b.getNamespaceURI());
	}

	private static boolean hasAttributes(XBRLRelationship rel, Vector<?> attrs) {
		if (attrs == null || attrs.isEmpty())
			return true;
		// Attributes match by name and string value, the two that a versioning report records.
		Set<String> have = new HashSet<String>();
		for (Iterator<XBRLAttribute> it = rel.getAttributes(); it.hasNext();)
			have.add(nameAndValue(it.next()));
		for (Object o : attrs) {
			if (o != null && !have.contains(nameAndValue((XBRLAttribute) o)))
				return false;
		}
		return true;
	}

	private static String nameAndValue(XBRLAttribute a) {
		return a.getNodeName() + "=" + a.getStringValue();
	}

	/**
	 * Resolves an XLink href (a shorthand pointer or an element() scheme pointer) in doc, or in the
	 * document the href points to.
	 */
	public XMLFragment resolveXPointer(URI href, XMLDocumentURI doc) throws XBRLValidationException {
		if (href == null)
			return null;
		XMLDocumentURI target = doc;
		URI docURI = URITools.removeFragment(href);
		if (docURI != null && docURI.toString().length() > 0) {
			URI abs = docURI;
			if (!abs.isAbsolute() && doc != null && doc.getDocumentURI() != null)
				abs = doc.getDocumentURI().resolve(docURI);
			XMLDocumentURI t = cacheGet(abs);
			if (t != null)
				target = t;
		}
		if (!(target instanceof XBRLDocument))
			return null;
		String fragment = href.getFragment();
		XBRLDocument xd = (XBRLDocument) target;
		XBRLDocumentRootNode root = xd.getDocumentRootNode();
		if (fragment == null || fragment.length() == 0)
			return root;
		if (!fragment.startsWith("element(")) {
			NodeInfo n = elementById(xd, fragment);
			return n instanceof XMLFragment ? (XMLFragment) n : null;
		}
		String scheme = fragment.substring("element(".length(), fragment.endsWith(")") ? fragment.length() - 1 : fragment.length());
		StringTokenizer st = new StringTokenizer(scheme, "/", true);
		NodeInfo current = null;
		boolean first = true;
		while (st.hasMoreTokens()) {
			String tk = st.nextToken();
			if ("/".equals(tk)) {
				if (first) {
					current = root == null ? null : root.getPhysicalRoot();
				}
				first = false;
				continue;
			}
			if (first) {
				current = elementById(xd, tk);
				first = false;
				continue;
			}
			int idx = Integer.parseInt(tk);
			current = nthElementChild(current, idx);
			if (current == null)
				return null;
		}
		return current instanceof XMLFragment ? (XMLFragment) current : null;
	}

	/**
	 * The element with that id: from the id table of the document, else (attributes not typed as
	 * xs:ID) the first element whose id attribute has the value, which is then added to the table.
	 */
	private static NodeInfo elementById(XBRLDocument xd, String id) {
		Map<String, NodeInfo> ids = xd.getElementsById();
		NodeInfo n = ids.get(id);
		if (n != null || xd.getDocumentRootNode() == null)
			return n;
		NodeInfo root = xd.getDocumentRootNode();
		if (id.equals(root.getAttributeValue("", "id"))) {
			n = root;
		} else {
			net.sf.saxon.tree.iter.AxisIterator it = root.iterateAxis(net.sf.saxon.om.AxisInfo.DESCENDANT, net.sf.saxon.pattern.NodeKindTest.ELEMENT);
			NodeInfo e;
			while ((e = it.next()) != null) {
				if (id.equals(e.getAttributeValue("", "id"))) {
					n = e;
					break;
				}
			}
		}
		if (n != null)
			ids.put(id, n);
		return n;
	}

	private static NodeInfo nthElementChild(NodeInfo parent, int idx) {
		if (parent == null)
			return null;
		net.sf.saxon.tree.iter.AxisIterator it = parent.iterateAxis(net.sf.saxon.om.AxisInfo.CHILD, net.sf.saxon.pattern.NodeKindTest.ELEMENT);
		int i = 0;
		NodeInfo n;
		while ((n = it.next()) != null) {
			if (++i == idx)
				return n;
		}
		return null;
	}

	/**
	 * @return the languages of the labels of the DTS
	 */
	public Iterator<String> getLanguages() {
		Set<String> langs = new TreeSet<String>();
		List<XBRLResource> l;
		synchronized (resources) {
			l = new ArrayList<XBRLResource>(resources.values());
		}
		for (XBRLResource r : l) {
			if (r instanceof XBRLLabelResource || "label".equals(r.getLocalPart())) {
				String lang = r.getLang();
				if (lang != null)
					langs.add(lang);
			}
		}
		return langs.iterator();
	}

	// ------------------------------------------------------------------ roles and arcroles

	private static Integer roleCode(String uri, boolean allocate) {
		if (uri == null)
			return null;
		synchronized (roleURICodes) {
			Integer c = roleURICodes.get(uri);
			if (c == null && allocate) {
				c = Integer.valueOf(roleCodeURIs.size());
				roleCodeURIs.add(uri);
				roleURICodes.put(uri, c);
			}
			return c;
		}
	}

	private static String roleURI(Integer code) {
		if (code == null)
			return null;
		synchronized (roleURICodes) {
			return code >= 0 && code < roleCodeURIs.size() ? roleCodeURIs.get(code) : null;
		}
	}

	private static Integer arcroleCode(String uri, boolean allocate) {
		if (uri == null)
			return null;
		synchronized (arcroleURICodes) {
			Integer c = arcroleURICodes.get(uri);
			if (c == null && allocate) {
				c = Integer.valueOf(arcroleCodeURIs.size());
				arcroleCodeURIs.add(uri);
				arcroleURICodes.put(uri, c);
			}
			return c;
		}
	}

	private static String arcroleURI(Integer code) {
		if (code == null)
			return null;
		synchronized (arcroleURICodes) {
			return code >= 0 && code < arcroleCodeURIs.size() ? arcroleCodeURIs.get(code) : null;
		}
	}

	/**
	 * @return all role type definitions of the URI in this DTS (several taxonomies may define it),
	 *         else the standard one of that URI, if any
	 */
	public Vector<XBRLRoleType> getRoleType(String uri) {
		synchronized (roleTypes) {
			List<XBRLRoleType> l = roleTypes.get(uri);
			if (l != null && !l.isEmpty())
				return new Vector<XBRLRoleType>(l);
		}
		Vector<XBRLRoleType> r = new Vector<XBRLRoleType>();
		XBRLRoleType st = getStaticRoleTypeByURI(uri);
		if (st != null)
			r.add(st);
		return r;
	}

	/**
	 * @return the role type of the code: the definition of this DTS, else the standard one, or null
	 */
	public XBRLRoleType getRoleType(Integer code) {
		String uri = roleURI(code);
		if (uri == null)
			return null;
		synchronized (roleTypes) {
			List<XBRLRoleType> l = roleTypes.get(uri);
			if (l != null && !l.isEmpty())
				return l.get(0);
		}
		DTSContainer sc = staticContainer;
		if (sc != null && sc != this)
			return sc.getRoleType(code);
		return null;
	}

	public Vector<XBRLArcroleType> getArcroleType(String uri) {
		synchronized (arcroleTypes) {
			List<XBRLArcroleType> l = arcroleTypes.get(uri);
			if (l != null && !l.isEmpty())
				return new Vector<XBRLArcroleType>(l);
		}
		Vector<XBRLArcroleType> r = new Vector<XBRLArcroleType>();
		XBRLArcroleType st = getStaticArcroleTypeByURI(uri);
		if (st != null)
			r.add(st);
		return r;
	}

	public XBRLArcroleType getArcroleType(Integer code) {
		String uri = arcroleURI(code);
		if (uri == null)
			return null;
		synchronized (arcroleTypes) {
			List<XBRLArcroleType> l = arcroleTypes.get(uri);
			if (l != null && !l.isEmpty())
				return l.get(0);
		}
		DTSContainer sc = staticContainer;
		if (sc != null && sc != this)
			return sc.getArcroleType(code);
		return null;
	}

	public Iterator<XBRLRoleType> getRoleTypes() {
		List<XBRLRoleType> r = new ArrayList<XBRLRoleType>();
		synchronized (roleTypes) {
			for (List<XBRLRoleType> l : roleTypes.values())
				r.addAll(l);
		}
		return r.iterator();
	}

	public Iterator<XBRLArcroleType> getArcroleTypes() {
		List<XBRLArcroleType> r = new ArrayList<XBRLArcroleType>();
		synchronized (arcroleTypes) {
			for (List<XBRLArcroleType> l : arcroleTypes.values())
				r.addAll(l);
		}
		return r.iterator();
	}

	/**
	 * @return the code of the role URI (allocated when new)
	 */
	public Integer getRoleCode(String uri) {
		return roleCode(uri, true);
	}

	public Integer getArcroleCode(String uri) {
		return arcroleCode(uri, true);
	}

	/**
	 * @return the role type of the URI in this DTS, else the standard one, else null
	 */
	public XBRLRoleType getStaticRoleTypeByURI(String uri) {
		if (uri == null)
			return null;
		synchronized (roleTypes) {
			List<XBRLRoleType> l = roleTypes.get(uri);
			if (l != null && !l.isEmpty())
				return l.get(0);
		}
		DTSContainer sc = getStaticContainer();
		if (sc != this && XBRLRoleType.STANDARD_ROLE_URI != null) {
			synchronized (sc.roleTypes) {
				List<XBRLRoleType> l = sc.roleTypes.get(uri);
				if (l != null && !l.isEmpty())
					return l.get(0);
			}
		}
		return null;
	}

	public XBRLArcroleType getStaticArcroleTypeByURI(String uri) {
		if (uri == null)
			return null;
		synchronized (arcroleTypes) {
			List<XBRLArcroleType> l = arcroleTypes.get(uri);
			if (l != null && !l.isEmpty())
				return l.get(0);
		}
		DTSContainer sc = getStaticContainer();
		if (sc != this && XBRLArcroleType.STANDARD_PARENT_CHILD != null) {
			synchronized (sc.arcroleTypes) {
				List<XBRLArcroleType> l = sc.arcroleTypes.get(uri);
				if (l != null && !l.isEmpty())
					return l.get(0);
			}
		}
		return null;
	}

	/**
	 * Registers a role type definition (its code is set) and fires RoletypeAdd.
	 */
	public void addRoleType(XBRLRoleType r) {
		if (r == null)
			return;
		String uri = r.getRoleAndArcroleURI();
		if (uri == null)
			return;
		Integer code = roleCode(uri, true);
		r.setCode(code);
		boolean added;
		synchronized (roleTypes) {
			List<XBRLRoleType> l = roleTypes.get(uri);
			if (l == null) {
				l = new ArrayList<XBRLRoleType>();
				roleTypes.put(uri, l);
			}
			added = !containsIdentity(l, r);
			if (added)
				l.add(r);
		}
		if (added)
			firePropertyChangeEvent("RoletypeAdd", null, r);
	}

	public void delRoleType(XBRLRoleType r) {
		if (r == null)
			return;
		synchronized (roleTypes) {
			for (Iterator<Map.Entry<String, List<XBRLRoleType>>> it = roleTypes.entrySet().iterator(); it.hasNext();) {
				List<XBRLRoleType> l = it.next().getValue();
				removeIdentity(l, r);
				if (l.isEmpty())
					it.remove();
			}
		}
	}

	/**
	 * Registers an arcrole type definition and fires ArcroletypeAdd.
	 *
	 * @return its code
	 */
	public Integer addArcroleType(XBRLArcroleType a) {
		if (a == null)
			return null;
		String uri = a.getRoleAndArcroleURI();
		if (uri == null)
			return null;
		Integer code = arcroleCode(uri, true);
		a.setCode(code);
		boolean added;
		synchronized (arcroleTypes) {
			List<XBRLArcroleType> l = arcroleTypes.get(uri);
			if (l == null) {
				l = new ArrayList<XBRLArcroleType>();
				arcroleTypes.put(uri, l);
			}
			added = !containsIdentity(l, a);
			if (added)
				l.add(a);
		}
		if (added)
			firePropertyChangeEvent("ArcroletypeAdd", null, a);
		return code;
	}

	public void delArcroleType(XBRLArcroleType a) {
		if (a == null)
			return;
		synchronized (arcroleTypes) {
			for (Iterator<Map.Entry<String, List<XBRLArcroleType>>> it = arcroleTypes.entrySet().iterator(); it.hasNext();) {
				List<XBRLArcroleType> l = it.next().getValue();
				removeIdentity(l, a);
				if (l.isEmpty())
					it.remove();
			}
		}
	}

	private static boolean containsIdentity(List<?> l, Object o) {
		for (Object x : l)
			if (x == o)
				return true;
		return false;
	}

	private static void removeIdentity(List<?> l, Object o) {
		for (Iterator<?> it = l.iterator(); it.hasNext();)
			if (it.next() == o)
				it.remove();
	}

	/**
	 * @return true when the role URI is defined in this DTS or, once the documents are read, is the
	 *         role of a base (extended links) or of a resource (labels, references...) of the DTS
	 */
	public boolean isRoleTypeUsed(String uri) {
		synchronized (roleTypes) {
			List<XBRLRoleType> l = roleTypes.get(uri);
			if (l != null && !l.isEmpty())
				return true;
		}
		if (uri == null || status.ordinal() < Status.INFOSET.ordinal())
			return false;
		Integer code = roleCode(uri, false);
		if (code != null) {
			synchronized (bases) {
				for (Set<Integer> codes : baseRoleCodes.values())
					if (codes.contains(code))
						return true;
			}
		}
		synchronized (resources) {
			if (resourceRoles == null) {
				resourceRoles = new HashSet<String>();
				for (XBRLResource r : resources.values())
					resourceRoles.add(r.getRole());
			}
			return resourceRoles.contains(uri);
		}
	}

	/**
	 * @return true when the arcrole URI is defined in this DTS or, once the documents are read, is
	 *         the arcrole of arcs of the extended links of the DTS
	 */
	public boolean isArcroleTypeUsed(String uri) {
		synchronized (arcroleTypes) {
			List<XBRLArcroleType> l = arcroleTypes.get(uri);
			if (l != null && !l.isEmpty())
				return true;
		}
		if (uri == null || status.ordinal() < Status.INFOSET.ordinal())
			return false;
		List<DTSBase> all = new ArrayList<DTSBase>();
		synchronized (bases) {
			for (Map<Integer, DTSBase> m : bases.values())
				all.addAll(m.values());
		}
		for (DTSBase b : all) {
			for (Iterator<Integer> it = b.getExtendedLinkCodes(); it.hasNext();) {
				XBRLExtendedLink el = getXBRLExtendedLink(it.next());
				if (el == null)
					continue;
				try {
					for (Iterator<XBRLArcroleType> at = el.getArcroles(); at.hasNext();) {
						XBRLArcroleType a = at.next();
						if (a != null && uri.equals(a.getRoleAndArcroleURI()))
							return true;
					}
				} catch (XBRLRuntimeException e) {
					// a link whose arcs cannot be read uses no arcrole here
					XMLTools.noopExceptionIgnored(e);
				}
			}
		}
		return false;
	}

	/**
	 * Registers a resource.
	 *
	 * @return its code (the one it had when already registered)
	 */
	public Integer addResource(XBRLResource r) {
		if (r == null)
			return null;
		synchronized (resources) {
			int c = r.getCode();
			if (c >= 0 && resources.get(c) == r)
				return c;
			Integer code = Integer.valueOf(nextResourceCode++);
			r.setCode(code);
			resources.put(code, r);
			resourcesByNode.put(r, r);
			resourceRoles = null;
			return code;
		}
	}

	public void delResource(XBRLResource r, Integer key) {
		if (r == null)
			return;
		synchronized (resources) {
			if (resources.get(r.getCode()) == r)
				resources.remove(r.getCode());
			resourcesByNode.remove(r);
			resourceRoles = null;
		}
	}

	// bases

	/**
	 * Declares the base (link type, role).
	 */
	public void addRoleTypeForExtendedLink(QName linkType, Integer roleCode) {
		if (linkType == null || roleCode == null)
			return;
		synchronized (bases) {
			Set<Integer> s = baseRoleCodes.get(linkType);
			if (s == null) {
				s = new LinkedHashSet<Integer>();
				baseRoleCodes.put(linkType, s);
			}
			s.add(roleCode);
		}
	}

	public void delRoleTypeForExtendedLink(QName linkType, Integer roleCode) {
		if (linkType == null || roleCode == null)
			return;
		synchronized (bases) {
			Set<Integer> s = baseRoleCodes.get(linkType);
			if (s != null) {
				s.remove(roleCode);
				if (s.isEmpty())
					baseRoleCodes.remove(linkType);
			}
		}
	}

	private Integer codeOf(XBRLRoleType role) {
		if (role == null)
			return null;
		Integer c = role.getCode();
		if (c == null || c < 0)
			c = getRoleCode(role.getRoleAndArcroleURI());
		return c;
	}

	public DTSBase getBase(QName linkType, XBRLRoleType role) {
		return getBase(linkType, codeOf(role));
	}

	/**
	 * @return the base (network container) of the link type and role, created when new
	 */
	public DTSBase getBase(QName linkType, Integer roleCode) {
		if (linkType == null || roleCode == null)
			return null;
		DTSBase b;
		synchronized (bases) {
			Map<Integer, DTSBase> m = bases.get(linkType);
			if (m == null) {
				m = new LinkedHashMap<Integer, DTSBase>();
				bases.put(linkType, m);
			}
			b = m.get(roleCode);
			if (b == null) {
				b = new DTSBase(this, linkType, roleCode);
				m.put(roleCode, b);
				addRoleTypeForExtendedLink(linkType, roleCode);
				return b;
			}
		}
		addRoleTypeForExtendedLink(linkType, roleCode);
		return b;
	}

	public boolean isBaseDefined(QName linkType, XBRLRoleType role) {
		return isBaseDefined(linkType, codeOf(role));
	}

	public boolean isBaseDefined(QName linkType, Integer roleCode) {
		synchronized (bases) {
			Set<Integer> s = baseRoleCodes.get(linkType);
			return s != null && roleCode != null && s.contains(roleCode);
		}
	}

	public Iterator<QName> getBaseTypes() {
		synchronized (bases) {
			return new ArrayList<QName>(baseRoleCodes.keySet()).iterator();
		}
	}

	public Iterator<XBRLRoleType> getBaseRoles(QName linkType) {
		List<XBRLRoleType> l = new ArrayList<XBRLRoleType>();
		for (Iterator<Integer> it = getBaseRoleCodes(linkType); it.hasNext();) {
			XBRLRoleType r = getRoleType(it.next());
			if (r != null)
				l.add(r);
		}
		return l.iterator();
	}

	public Iterator<XBRLRoleType> getBaseRoleTypes(QName linkType) {
		return getBaseRoles(linkType);
	}

	public Iterator<Integer> getBaseRoleCodes(QName linkType) {
		synchronized (bases) {
			Set<Integer> s = baseRoleCodes.get(linkType);
			return s == null ? Collections.<Integer> emptyIterator() : new ArrayList<Integer>(s).iterator();
		}
	}

	/**
	 * @return the relationships of every base set of the base
	 */
	public Iterator<XBRLRelationship> getRelationships(DTSBase b) throws XBRLValidationException {
		List<XBRLRelationship> l = new ArrayList<XBRLRelationship>();
		if (b == null)
			return l.iterator();
		Set<Integer> arcroles = new LinkedHashSet<Integer>();
		for (Iterator<Integer> it = b.getExtendedLinkCodes(); it.hasNext();) {
			XBRLExtendedLink el = getXBRLExtendedLink(it.next());
			if (el == null)
				continue;
			for (Iterator<XBRLArcroleType> at = el.getArcroles(); at.hasNext();) {
				XBRLArcroleType a = at.next();
				if (a != null && a.getCode() != null)
					arcroles.add(a.getCode());
			}
		}
		for (Iterator<Integer> it = b.getBaseSetArcroleCodes(); it.hasNext();)
			arcroles.add(it.next());
		for (Integer a : arcroles) {
			DTSBaseSet bs = b.getBaseSet(a);
			if (bs != null)
				l.addAll(bs);
		}
		return l.iterator();
	}

	public XBRLlrrAndRelationshipConstraints getLRRAndRelationshipsConstraintsChecker() {
		synchronized (this) {
			if (lrrChecker == null)
				lrrChecker = new XBRLlrrAndRelationshipConstraints(this);
			return lrrChecker;
		}
	}

	// ------------------------------------------------------------------ processors

	public void registerProcessor(String name, XBRLPlugInProcessor p) {
		if (name == null || p == null)
			return;
		synchronized (processors) {
			processors.put(name, p);
		}
	}

	public XBRLPlugInProcessor getProcessor(String name) {
		synchronized (processors) {
			return processors.get(name);
		}
	}

	/**
	 * @return the processor of that name, created (and configured) when it does not exist yet; null
	 *         when it is unknown or cannot be created (for example without licence)
	 */
	public XBRLPlugInProcessor getOrCreateProcessor(String name) {
		XBRLPlugInProcessor p = getProcessor(name);
		if (p != null) {
			// a processor made by its own create() is only registered: the properties reach it here, once
			if (configuredProcessors.add(p))
				p.configure(variablesForProcessors == null ? properties : mergedProperties(variablesForProcessors));
			return p;
		}
		try {
			return createProcessor(name);
		} catch (XBRLInitializationException | RuntimeException e) {
			if (log.isDebugEnabled())
				log.debug("Processor " + name + " cannot be created: " + e.getMessage());
			return null;
		}
	}

	public Iterator<XBRLPlugInProcessor> getProcessors() {
		synchronized (processors) {
			return new ArrayList<XBRLPlugInProcessor>(processors.values()).iterator();
		}
	}

	/**
	 * @return true when the name is one of processors-sequence
	 */
	public boolean isProcessorInProcessorsSequence(String name) {
		return name != null && getProcessorsSequence().contains(name);
	}

	/**
	 * The names of processors-sequence, separated by commas or blanks (a blank inside a known
	 * processor name is kept).
	 */
	private List<String> getProcessorsSequence() {
		List<String> r = new ArrayList<String>();
		String ps = properties.getProperty(PROP_PROCESSORS_SEQUENCE);
		if (ps == null)
			return r;
		for (String part : ps.split(",")) {
			String t = part.trim();
			if (t.isEmpty())
				continue;
			if (t.indexOf(' ') < 0 && t.indexOf('\t') < 0 || isKnownProcessorName(t)) {
				if (!r.contains(t))
					r.add(t);
			} else {
				for (String w : t.split("\\s+")) {
					if (!w.isEmpty() && !r.contains(w))
						r.add(w);
				}
			}
		}
		return r;
	}

	private boolean isKnownProcessorName(String n) {
		return getProcessor(n) != null || builtInProcessors.containsKey(n) || getManifestProcessors().containsKey(n);
	}

	public void setVariablesForProcessors(Properties vars) {
		this.variablesForProcessors = vars;
		synchronized (processors) {
			for (XBRLPlugInProcessor p : processors.values()) {
				p.configure(vars == null ? properties : mergedProperties(vars));
			}
		}
	}

	private Properties mergedProperties(Properties vars) {
		Properties m = new ContainerProperties();
		for (Map.Entry<Object, Object> e : properties.entrySet())
			m.put(e.getKey(), e.getValue());
		for (Map.Entry<Object, Object> e : vars.entrySet())
			m.put(e.getKey(), e.getValue());
		return m;
	}

	/**
	 * Creates the processor through its factory (or its static create method, or its constructor),
	 * found by name in the built-in table or in the classpath manifests, then configures it with the
	 * properties of the container.
	 */
	private XBRLPlugInProcessor createProcessor(String name) throws XBRLInitializationException {
		XBRLPlugInProcessor existing = getProcessor(name);
		if (existing != null)
			return existing;
		String className = getManifestProcessors().get(name);
		if (className == null)
			className = builtInProcessors.get(name);
		if (className == null)
			throw new XBRLInitializationException(String.format(Messages.getString("DTSContainer.UnknownProcessor"), name));
		synchronized (processorsInCreation) {
			if (processorsInCreation.contains(name))
				throw new XBRLInitializationException(String.format(Messages.getString("DTSContainer.UnknownProcessor"), name));
			processorsInCreation.add(name);
		}
		try {
			Class<?> c = loadClass(className);
			XBRLPlugInProcessor p;
			if (XBRLProcessorFactory.class.isAssignableFrom(c)) {
				XBRLProcessorFactory f = (XBRLProcessorFactory) c.getDeclaredConstructor().newInstance();
				f.setDTSContainer(this);
				f.registerProcessorStatic();
				p = f.create();
			} else {
				Method create = null;
				try {
					create = c.getMethod("create", DTSContainer.class);
				} catch (NoSuchMethodException e) {
					create = null;
				}
				if (create != null && Modifier.isStatic(create.getModifiers())) {
					p = (XBRLPlugInProcessor) create.invoke(null, this);
				} else {
					p = (XBRLPlugInProcessor) c.getConstructor(DTSContainer.class).newInstance(this);
				}
			}
			if (p == null)
				throw new XBRLInitializationException(String.format(Messages.getString("DTSContainer.UnknownProcessor"), name));
			if (getProcessor(name) == null)
				registerProcessor(name, p);
			if (configuredProcessors.add(p))
				p.configure(variablesForProcessors == null ? properties : mergedProperties(variablesForProcessors));
			return p;
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof XBRLInitializationException)
				throw (XBRLInitializationException) t;
			throw new XBRLInitializationException(t == null ? e.getMessage() : t.getMessage(), t == null ? e : t);
		} catch (XBRLInitializationException e) {
			throw e;
		} catch (LicenseVerificationException | XBRLValidationException e) {
			throw new XBRLInitializationException(e.getMessage(), e);
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new XBRLInitializationException(e.getMessage(), e);
		} finally {
			synchronized (processorsInCreation) {
				processorsInCreation.remove(name);
			}
		}
	}

	private static Class<?> loadClass(String className) throws ClassNotFoundException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null) {
			try {
				return Class.forName(className, true, cl);
			} catch (ClassNotFoundException e) {
				XMLTools.noopExceptionIgnored(e);
			}
		}
		return Class.forName(className, true, DTSContainer.class.getClassLoader());
	}

	/**
	 * Reads the manifests RSXBRLMANIFEST/xbrlprocessors.properties of the classpath: key
	 * <code>processors-factories</code> (comma-separated factory classes), keys
	 * <code>processor.NAME</code> (a processor class or factory class for NAME) and key
	 * <code>functions-factories</code> (comma-separated XBRLLibraryFactory classes).
	 */
	private static Map<String, String> getManifestProcessors() {
		synchronized (LCK_static) {
			if (manifestProcessors != null)
				return manifestProcessors;
			Map<String, String> procs = new LinkedHashMap<String, String>();
			List<String> libs = new ArrayList<String>();
			Set<String> seen = new HashSet<String>();
			List<ClassLoader> loaders = new ArrayList<ClassLoader>();
			if (Thread.currentThread().getContextClassLoader() != null)
				loaders.add(Thread.currentThread().getContextClassLoader());
			loaders.add(DTSContainer.class.getClassLoader());
			loaders.add(ClassLoader.getSystemClassLoader());
			for (ClassLoader cl : loaders) {
				if (cl == null)
					continue;
				try {
					Enumeration<URL> en = cl.getResources(MANIFEST);
					while (en.hasMoreElements()) {
						URL url = en.nextElement();
						if (!seen.add(url.toString()))
							continue;
						Properties props = new Properties();
						try (InputStream in = url.openStream()) {
							props.load(in);
						}
						readManifest(props, procs, libs);
					}
				} catch (IOException e) {
					log.warn("Processors manifest cannot be read: " + e.getMessage());
				}
			}
			manifestProcessors = procs;
			manifestLibraries = libs;
			return manifestProcessors;
		}
	}

	private static void readManifest(Properties props, Map<String, String> procs, List<String> libs) {
		String factories = props.getProperty("processors-factories");
		if (factories != null) {
			for (String cn : factories.split(",")) {
				cn = cn.trim();
				if (cn.isEmpty())
					continue;
				try {
					Class<?> c = loadClass(cn);
					if (XBRLProcessorFactory.class.isAssignableFrom(c)) {
						XBRLProcessorFactory f = (XBRLProcessorFactory) c.getDeclaredConstructor().newInstance();
						String n = f.getProcessorName();
						if (n != null && !procs.containsKey(n))
							procs.put(n, cn);
					}
				} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
					log.warn("Processor factory " + cn + " cannot be used: " + e.getMessage());
				}
			}
		}
		for (String k : props.stringPropertyNames()) {
			if (k.startsWith("processor.")) {
				String n = k.substring("processor.".length()).trim();
				String cn = props.getProperty(k).trim();
				if (!n.isEmpty() && !cn.isEmpty() && !procs.containsKey(n))
					procs.put(n, cn);
			}
		}
		String functions = props.getProperty("functions-factories");
		if (functions != null) {
			for (String cn : functions.split(",")) {
				cn = cn.trim();
				if (!cn.isEmpty() && !libs.contains(cn))
					libs.add(cn);
			}
		}
	}

	/**
	 * @return the custom function libraries listed in the classpath manifests
	 */
	public Collection<XBRLLibraryFactory> getCustomFunctionFactories() {
		getManifestProcessors();
		List<XBRLLibraryFactory> r = new ArrayList<XBRLLibraryFactory>();
		List<String> libs;
		synchronized (LCK_static) {
			libs = new ArrayList<String>(manifestLibraries);
		}
		for (String cn : libs) {
			try {
				Class<?> c = loadClass(cn);
				if (XBRLLibraryFactory.class.isAssignableFrom(c))
					r.add((XBRLLibraryFactory) c.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
				log.warn("Function library factory " + cn + " cannot be used: " + e.getMessage());
			}
		}
		return r;
	}

	/**
	 * Hands the resolver of formula parameters to the formula processor (created when needed).
	 */
	public void installFormulaParameterResolver(XBRLFormulaParametersResolver r) {
		XBRLPlugInProcessor p = getOrCreateProcessor(XBRLFormulaProcessor.PROCESSORNAME);
		if (p instanceof XBRLFormulaProcessor)
			((XBRLFormulaProcessor) p).setParametersResolver(r);
	}

	// ------------------------------------------------------------------ properties and flags

	/**
	 * @return the live properties of the container
	 */
	public Properties getProperties() {
		return properties;
	}

	public boolean isProperty(String key) {
		return Boolean.parseBoolean(properties.getProperty(key));
	}

	public String getName() {
		return name;
	}

	public void setName(String n) {
		this.name = n;
	}

	/**
	 * @return 1 = the original nodes are kept for serialization, 2 = the XML is generated from the
	 *         object model
	 */
	public int getSerializationMethod() {
		return serializationMethod;
	}

	public void setSerializationMethod(int m) {
		this.serializationMethod = m;
	}

	private String xbrlVersion() {
		String v = properties.getProperty(PROP_XBRL_VERSION);
		return v == null ? "XBRL_20_FEB_2013" : v.trim();
	}

	/**
	 * @return true when the calculation rules follow the XBRL 2.1 text of 7 March 2011 (bug 368)
	 */
	public boolean isBUG368Mode() {
		return "XBRL_PER_7_MAR_2011".equals(xbrlVersion());
	}

	public boolean isVersion20122501() {
		return "XBRL_25_JAN_2012".equals(xbrlVersion());
	}

	public boolean isVersion20132002() {
		return "XBRL_20_FEB_2013".equals(xbrlVersion());
	}

	public boolean isFailFast() {
		return isProperty(PROP_FAIL_FAST);
	}

	public boolean isGeneralVariableSchemaAware() {
		return isProperty(PROP_GENERAL_VARIABLE_SCHEMA_AWARE);
	}

	public boolean isShowExactitudeDetails() {
		String v = properties.getProperty(PROP_SHOW_EXACTITUDE_DETAILS);
		return v == null || Boolean.parseBoolean(v.trim());
	}

	/**
	 * @return true when an assertion severity arcrole (2016 or 2022) is defined in the DTS
	 */
	public boolean isAssertionSeverityLoadedInDTS() {
		synchronized (arcroleTypes) {
			for (String uri : arcroleTypes.keySet()) {
				if (uri.startsWith("http://xbrl.org/arcrole/2016/assertion-unsatisfied-severity")
						|| uri.startsWith("http://xbrl.org/arcrole/2022/assertion-unsatisfied-severity")
						|| uri.contains("assertion-unsatisfied-severity"))
					return true;
			}
		}
		return isTaxonomyLoadedByNamespace("http://xbrl.org/2016/assertion-severity")
				|| isTaxonomyLoadedByNamespace("http://xbrl.org/2022/assertion-severity");
	}

	/**
	 * @return true for s-equal as defined by XBRL 2.1, false for the formula one
	 */
	public boolean sEqualMode() {
		String v = properties.getProperty(PROP_S_EQUAL);
		return v == null || !"FORMULA_COMPLIANT".equals(v.trim());
	}

	public boolean xEqualMode() {
		String v = properties.getProperty(PROP_X_EQUAL);
		return v == null || !"FORMULA_COMPLIANT".equals(v.trim());
	}

	/**
	 * @return true when the entry points are several inline XBRL documents (a document set)
	 */
	public boolean isIXBRLDocumentSet() {
		int n = 0;
		for (URI u : rootURIs) {
			Integer c = getURICode(u);
			if (c != null && inlineDocuments.contains(c))
				n++;
		}
		return n > 1;
	}

	private URI localResource(Path p) {
		if (p == null)
			return null;
		String s = p.toString().replace(File.separatorChar, '/');
		for (URI root : rootURIs) {
			try {
				URI u = root.resolve(new URI(null, null, s, null));
				if ("file".equals(u.getScheme())) {
					if (new File(u).isFile())
						return u;
				} else {
					try (InputStream is = openInDocumentSet(u)) {
						return u;
					} catch (IOException e) {
						XMLTools.noopExceptionIgnored(e);
					}
				}
			} catch (URISyntaxException | IllegalArgumentException e) {
				XMLTools.noopExceptionIgnored(e);
			}
		}
		return null;
	}

	/**
	 * @return true when the path names a file that lies beside the entry points of the document set
	 */
	public boolean isLocalResourceInIXBRLDocumentSet(Path p) {
		return localResource(p) != null;
	}

	/**
	 * @return a stream on the file of the document set, or null when there is none
	 */
	public InputStream getLocalResourceInXBRLDocumentSetInputStream(Path p) throws IOException {
		URI u = localResource(p);
		if (u == null)
			return null;
		if ("file".equals(u.getScheme()))
			return Files.newInputStream(new File(u).toPath());
		return openInDocumentSet(u);
	}

	/**
	 * Opens a file of a document set that is not a plain file (e.g. an entry of a report package
	 * "jar:/dir/package.zip!entry") through the resolvers of the container.
	 */
	private InputStream openInDocumentSet(URI u) throws IOException {
		try {
			Source s = resolve(u);
			if (s instanceof StreamSource && ((StreamSource) s).getInputStream() != null)
				return ((StreamSource) s).getInputStream();
			XMLTools.closeSource(s);
		} catch (TransformerException e) {
			XMLTools.noopExceptionIgnored(e);
		}
		return u.toURL().openStream();
	}

	/**
	 * @return the publisher per language of the report package, null when not loaded from a report
	 *         package with such metadata
	 */
	public Map<String, String> getIXBRLPackagePublishersByLang() {
		return reportPackage == null ? null : reportPackage.getPublisherByLang();
	}

	// ------------------------------------------------------------------ Saxon

	/**
	 * @return the schema-aware processor of the DTS
	 */
	public Processor getConfiguration() {
		return configuration;
	}

	/**
	 * @return the non-validating processor (same name pool) used for discovery and XPath
	 */
	public Processor getFastConfiguration() {
		if (status != Status.DISCOVERY)
			flushPendingFastSources();
		return fastConfiguration;
	}

	public SchemaCompiler getSchemaCompiler() {
		return schemaCompiler;
	}

	public AtomicComparerHelper getAtomicComparator() {
		synchronized (this) {
			if (atomicComparator == null)
				atomicComparator = new AtomicComparerHelper(configuration);
			return atomicComparator;
		}
	}

	/**
	 * @return the cache of text node strings (used when use-cached-strings is set)
	 */
	public StringCache getStringCache() {
		synchronized (this) {
			if (stringCache == null)
				stringCache = new StringCache();
			return stringCache;
		}
	}

	@SuppressWarnings("unchecked")
	public <T> EqualsCache<T> getEqualsCache(Class<T> c) {
		synchronized (equalsCaches) {
			EqualsCache<?> e = equalsCaches.get(c);
			if (e == null) {
				e = new EqualsCache<T>();
				equalsCaches.put(c, e);
			}
			return (EqualsCache<T>) e;
		}
	}

	public void clearEqualsCaches() {
		synchronized (equalsCaches) {
			for (EqualsCache<?> e : equalsCaches.values())
				e.clear();
		}
	}

	private static final String XBRLI_NS = "http://www.xbrl.org/2003/instance";
	private static final String XS_NS = "http://www.w3.org/2001/XMLSchema";
	private static final String XLINK_NS = "http://www.w3.org/1999/xlink";

	/**
	 * Classes of the object model by element name. Elements that are not in the table get their
	 * class from their xlink:type (extended link, arc, locator, resource, simple link) or, for the
	 * facts of an instance, from the substitution group and type of their declaration.
	 */
	private static final Map<StructuredQName, Class<? extends XMLFragment>> nodeClasses = new HashMap<StructuredQName, Class<? extends XMLFragment>>();
	private static final Map<Class<?>, Object> nodeCreators = new java.util.concurrent.ConcurrentHashMap<Class<?>, Object>();
	static {
		node(XBRLI_NS, "xbrl", XBRLInstanceRootNode.class);
		node(XS_NS, "schema", XBRLTaxonomyRootNode.class);
		node(LINKBASE_NS, "linkbase", XBRLLinkbaseRootNode.class);
		node(XS_NS, "annotation", XMLAnnotation.class);
		node(XS_NS, "appinfo", XMLAppInfo.class);
		node(XS_NS, "import", XBRLImport.class);
		node(XS_NS, "include", XBRLInclude.class);
		node(LINKBASE_NS, "roleType", XBRLRoleType.class);
		node(LINKBASE_NS, "arcroleType", XBRLArcroleType.class);
		node(LINKBASE_NS, "definition", XBRLDefinition.class);
		node(LINKBASE_NS, "usedOn", XBRLUsedOn.class);
		node(LINKBASE_NS, "linkbaseRef", XBRLLinkbaseRef.class);
		node(LINKBASE_NS, "roleRef", XBRLRoleRef.class);
		node(LINKBASE_NS, "arcroleRef", XBRLArcroleRef.class);
		node(LINKBASE_NS, "schemaRef", XBRLSchemaRef.class);
		node(LINKBASE_NS, "labelLink", LabelLinkbase.class);
		node(LINKBASE_NS, "referenceLink", ReferenceLinkbase.class);
		node(LINKBASE_NS, "calculationLink", CalculationLinkbase.class);
		node(LINKBASE_NS, "definitionLink", DefinitionLinkbase.class);
		node(LINKBASE_NS, "presentationLink", PresentationLinkbase.class);
		node(LINKBASE_NS, "footnoteLink", FootnoteLinkbase.class);
		node("http://xbrl.org/2008/generic", "link", GenericLinkbase.class);
		node(LINKBASE_NS, "loc", XBRLLocator.class);
		node(LINKBASE_NS, "label", XBRLLabelResource.class);
		node(XBRLI_NS, "context", XBRLContext.class);
		node(XBRLI_NS, "entity", XBRLEntity.class);
		node(XBRLI_NS, "identifier", XBRLIdentifier.class);
		node(XBRLI_NS, "segment", XBRLSegment.class);
		node(XBRLI_NS, "scenario", XBRLScenario.class);
		node(XBRLI_NS, "period", XBRLPeriod.class);
		node(XBRLI_NS, "unit", XBRLUnit.class);
		node(XBRLI_NS, "measure", XBRLMeasure.class);
	}

	private static void node(String ns, String local, Class<? extends XMLFragment> c) {
		nodeClasses.put(new StructuredQName("", ns, local), c);
	}

	/**
	 * Creates the object of the element (called by the node factories while a document is built):
	 * the class of the object model for the element, or a plain XMLFragment. The factory sets name,
	 * type and attributes afterwards.
	 */
	public XMLFragment makeXMLFragment(NodeInfo parent, NodeName name, SchemaType type, boolean nilled, AttributeCollectionImpl atts, PipelineConfiguration pipe, int seq) {
		Class<? extends XMLFragment> c = nodeClasses.get(new StructuredQName("", name.getURI(), name.getLocalPart()));
		if (c == null && atts != null) {
			String xlinkType = atts.getValue(XLINK_NS, "type");
			if ("extended".equals(xlinkType))
				c = OtherLinkbase.class;
			else if ("arc".equals(xlinkType))
				c = XBRLArc.class;
			else if ("locator".equals(xlinkType))
				c = XBRLLocator.class;
			else if ("resource".equals(xlinkType))
				c = XBRLResource.class;
			else if ("simple".equals(xlinkType))
				c = XBRLSimpleLink.class;
		}
		if (c == null && (parent instanceof XBRLInstanceRootNode || parent instanceof XBRLFactTuple))
			c = factClass(name, type);
		if (c == null && parent instanceof XBRLTaxonomyRootNode && XS_NS.equals(name.getURI()) && "element".equals(name.getLocalPart()) && atts != null)
			c = conceptClass(parent, atts.getValue("", "name"));
		if (c != null) {
			XMLFragment f = newNode(c);
			if (f != null)
				return f;
		}
		return new XMLFragment(this);
	}

	/**
	 * @return the fact class of an element of an instance: tuple, numeric or non numeric item, or
	 *         null when the element is not declared as an item or a tuple
	 */
	private Class<? extends XMLFragment> factClass(NodeName name, SchemaType type) {
		Configuration cfg = configuration.getUnderlyingConfiguration();
		int fp = cfg.getNamePool().getFingerprint(name.getURI(), name.getLocalPart());
		if (fp == -1)
			return null;
		SchemaDeclaration d = cfg.getElementDeclaration(fp);
		if (!(d instanceof ElementDecl))
			return null;
		ElementDecl decl = (ElementDecl) d;
		Set<ElementDecl> heads = new HashSet<ElementDecl>();
		decl.gatherSubstitutionGroupOwnersTransitively(heads);
		boolean item = false;
		for (ElementDecl h : heads) {
			if (XBRLI_NS.equals(h.getTargetNamespace())) {
				if ("tuple".equals(h.getName()))
					return XBRLFactTuple.class;
				if ("item".equals(h.getName()))
					item = true;
			}
		}
		if (!item)
			return null;
		SchemaType t = type != null ? type : decl.getType();
		Boolean numeric = t == null ? null : XBRLItem.isXSDTypeNumeric(t, this);
		return Boolean.TRUE.equals(numeric) ? XBRLFactNumeric.class : XBRLFactNonNumeric.class;
	}

	/**
	 * @return the class of a global element declaration of a schema: item or tuple (by the
	 *         substitution groups of the compiled declaration), or a plain element definition
	 */
	private Class<? extends XMLFragment> conceptClass(NodeInfo schema, String localName) {
		if (localName == null)
			return null;
		String tns = schema.getAttributeValue("", "targetNamespace");
		Configuration cfg = configuration.getUnderlyingConfiguration();
		int fp = cfg.getNamePool().getFingerprint(tns == null ? "" : tns, localName);
		SchemaDeclaration d = fp == -1 ? null : cfg.getElementDeclaration(fp);
		if (d instanceof ElementDecl) {
			Set<ElementDecl> heads = new HashSet<ElementDecl>();
			((ElementDecl) d).gatherSubstitutionGroupOwnersTransitively(heads);
			for (ElementDecl h : heads) {
				if (XBRLI_NS.equals(h.getTargetNamespace())) {
					if ("tuple".equals(h.getName()))
						return XBRLTuple.class;
					if ("item".equals(h.getName()))
						return XBRLItem.class;
				}
			}
		}
		return XMLElementDefinition.class;
	}

	/**
	 * New object of the class through its constructor taking only the container, or its static
	 * make(DTSContainer) method.
	 */
	private XMLFragment newNode(Class<?> c) {
		try {
			Object creator = nodeCreators.get(c);
			if (creator == null) {
				try {
					Constructor<?> k = c.getDeclaredConstructor(DTSContainer.class);
					k.setAccessible(true);
					creator = k;
				} catch (NoSuchMethodException e) {
					Method m = c.getDeclaredMethod("make", DTSContainer.class);
					m.setAccessible(true);
					creator = m;
				}
				nodeCreators.put(c, creator);
			}
			if (creator instanceof Constructor)
				return (XMLFragment) ((Constructor<?>) creator).newInstance(this);
			return (XMLFragment) ((Method) creator).invoke(null, this);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			log.warn("Node of class " + c.getName() + " cannot be created: " + t);
			return null;
		} catch (ReflectiveOperationException e) {
			log.warn("Node of class " + c.getName() + " cannot be created: " + e);
			return null;
		}
	}

	public KeyElementsInterceptorHelper getKeyElementsInterceptorHelper() {
		synchronized (this) {
			if (keyElementsInterceptorHelper == null)
				keyElementsInterceptorHelper = new KeyElementsInterceptorHelper(this);
			return keyElementsInterceptorHelper;
		}
	}

	// ------------------------------------------------------------------ URI resolvers

	public URIResolver getDTSURIResolver() {
		return dtsURIResolver;
	}

	/**
	 * The resolver becomes the head of the chain (callers wrap the previous head) and is used by
	 * both processors.
	 */
	public void installDTSURIResolver(URIResolver r) {
		if (r == null)
			return;
		dtsURIResolver = r;
		configuration.getUnderlyingConfiguration().setURIResolver(r);
		fastConfiguration.getUnderlyingConfiguration().setURIResolver(r);
		if (schemaURIResolver != null)
			schemaURIResolver.setConfiguration(configuration.getUnderlyingConfiguration());
	}

	// ------------------------------------------------------------------ validation

	public XBRLValidationReport validate() throws XBRLInitializationException {
		return doValidate(null);
	}

	/**
	 * Validates the instance against the DTS (it becomes the instance under evaluation). With
	 * ParallelProcessing the instance is held locked meanwhile: the formula processor releases it
	 * while its assertions run in parallel and locks it again.
	 */
	public XBRLValidationReport validate(XBRLInstance i) throws XBRLInitializationException {
		XBRLInstance previous = setUnderEvaluationInstance(i);
		boolean locked = i != null && Boolean.parseBoolean(properties.getProperty("http://www.reportingstandard.com/ParallelProcessing"));
		if (locked)
			i.lock();
		try {
			return doValidate(i);
		} finally {
			if (locked)
				i.release();
			setUnderEvaluationInstance(previous);
		}
	}

	/**
	 * Runs the processors of processors-sequence in order and merges their reports with the report
	 * of the container.
	 */
	private XBRLValidationReport doValidate(XBRLInstance instance) throws XBRLInitializationException {
		stopRequested = false;
		XBRLValidationReport result = new XBRLValidationReport(this);
		XBRLValidationReport previousReport = underValidationReport;
		underValidationReport = result;
		Status previous = status;
		setStatus(Status.VALIDATION);
		TaxonomyPackageURIResolver.TaxonomyPackage tp = reportPackage;
		if (tp != null) {
			TaxonomyPackageURIResolver.declareInjectedPackage(tp);
			if (isProcessorInProcessorsSequence("ESEF"))
				preValidateReportPackage(tp);
		}
		try {
			for (String n : getProcessorsSequence()) {
				XBRLPlugInProcessor p = createProcessor(n);
				barMessage("DTSContainer.bar.validating.text", n);
				if (p instanceof XBRLCompilableProcessor && compiledProcessors.add(n)) {
					XBRLValidationReport cr = ((XBRLCompilableProcessor) p).compileResources();
					if (cr != null)
						result.merge(cr);
				}
				XBRLValidationReport r = instance == null ? p.validate() : p.validate(instance);
				if (r != null && r != result)
					result.merge(r);
				shouldStop();
			}
			// checks deferred by the processors until every relationship has been seen
			firePropertyChangeEvent("RelationshipEnd", null, this);
			if (getValidationReport() != result)
				result.merge(getValidationReport());
			return result;
		} catch (XBRLInterruptedException e) {
			log.info("Validation interrupted");
			return result;
		} finally {
			if (tp != null) {
				TaxonomyPackageURIResolver.undeclareInjectedPackage(tp);
				// the package's names are for this validation alone (ESEF_3_1_5 may return before it clears them)
				ESEFPreValidation.getInstance().clearErrors(ESEF_3_1_5.RULE_CODE);
			}
			underValidationReport = previousReport;
			setStatus(previous == Status.VALIDATION ? Status.LOADED : previous);
		}
	}

	/**
	 * The pre-validation of the report package: the names of its files are the extension file
	 * names that rule G3.1.5 checks.
	 */
	private static void preValidateReportPackage(TaxonomyPackageURIResolver.TaxonomyPackage tp) {
		try (ZipFile zip = new ZipFile(tp.getZipFile())) {
			for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
				ZipEntry ze = en.nextElement();
				if (!ze.isDirectory())
					ESEFPreValidation.getInstance().addInconsistency(ESEF_3_1_5.RULE_CODE, ze.getName());
			}
		} catch (IOException e) {
			log.warn("Cannot read the report package " + tp.getZipFile() + ": " + e.getMessage());
		}
	}

	/**
	 * @return the report of the container (loading and discovery problems), never null
	 */
	public XBRLValidationReport getValidationReport() {
		return validationReport;
	}

	/**
	 * @return the report of the validate() run in progress, or null
	 */
	public XBRLValidationReport getUnderValidationReport() {
		return underValidationReport;
	}

	public XBRLInstance getUnderEvaluationInstance() {
		return underEvaluationInstance;
	}

	/**
	 * Sets the instance being validated and fires UnderEvaluationInstance.
	 *
	 * @return the previous one
	 */
	public XBRLInstance setUnderEvaluationInstance(XBRLInstance i) {
		XBRLInstance old = underEvaluationInstance;
		underEvaluationInstance = i;
		if (old != i)
			firePropertyChangeEvent("UnderEvaluationInstance", old, i);
		return old;
	}

	public void addInconsistency(XBRLInconsistency i) {
		if (i != null)
			getValidationReport().addInconsistency(i);
	}

	public void addValidationException(XBRLValidationException e) {
		getValidationReport().addException(e);
	}

	/**
	 * Records an error that is not a validation error.
	 */
	public void addError(Exception e) {
		if (e == null)
			return;
		if (e instanceof XBRLValidationException)
			getValidationReport().addException((XBRLValidationException) e);
		else if (e instanceof DTSDiscoveryException)
			getValidationReport().addException(new XBRLValidationException(510, e));
		else
			getValidationReport().addException(new XBRLValidationException(800, e));
	}

	/**
	 * Runs a special process (for example on temporary copies of networks) with the events of the
	 * object model and the status of the container left untouched; documents it adds to the DTS are
	 * removed afterwards.
	 */
	public void specialValidation(SpecialValidationProcess p, int mode, Object[] in) throws XBRLValidationException {
		if (p == null)
			return;
		Set<Integer> keysBefore;
		Set<Integer> codesBefore;
		synchronized (dtsKeys) {
			keysBefore = new HashSet<Integer>(codeDocuments.keySet());
			codesBefore = new HashSet<Integer>(cache.keySet());
		}
		try {
			banEvents(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					return p.processImpl(in);
				}
			}, "FactAdd", "FactModified", "FactAttributeModified", "ConceptAdd", "ConceptDel", "ResourceAdd", "ResourceDel",
					"ResourceModified", "InstanceAdd", "STATUS_CHANGED");
		} catch (XBRLValidationException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new XBRLValidationException(800, e);
		} finally {
			List<Integer> newKeys = new ArrayList<Integer>();
			synchronized (dtsKeys) {
				for (Integer k : codeDocuments.keySet())
					if (!keysBefore.contains(k))
						newKeys.add(k);
			}
			for (Integer k : newKeys) {
				XBRLDTSDocument d = getCodeDocument(k);
				if (d instanceof XMLDocumentURI && !(d instanceof XBRLExtendedLink)) {
					delDocumentFromDTS(d);
					removeCodeDocument(k);
				}
			}
			for (Integer c : new ArrayList<Integer>(cache.keySet()))
				if (!codesBefore.contains(c))
					cache.remove(c);
			cacheVersion++;
		}
	}

	// ------------------------------------------------------------------ save and clear

	/**
	 * Saves every document of the DTS that was modified, and every document created in memory
	 * that has not been stored since.
	 */
	public void save() throws XBRLSerializationException {
		for (XMLDocumentURI d : new ArrayList<XMLDocumentURI>(cache.values())) {
			if (!(d instanceof XBRLDocument))
				continue;
			XBRLDocument x = (XBRLDocument) d;
			if (x.isContentModified() || (x.isDynamic() && x.isContentDifferentFromStored()))
				x.save();
		}
	}

	/**
	 * Clears every document, processor and cache (status CLEARING, then CLEARED).
	 */
	public void clear() throws Throwable {
		setStatus(Status.CLEARING);
		Throwable first = null;
		List<XBRLDTSDocument> docs = new ArrayList<XBRLDTSDocument>();
		// by identity: a generated instance has no document code for XBRLInstance.equals
		java.util.Set<Object> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());
		synchronized (dtsKeys) {
			for (XBRLDTSDocument d : codeDocuments.values())
				if (seen.add(d))
					docs.add(d);
		}
		for (XMLDocumentURI d : new ArrayList<XMLDocumentURI>(cache.values()))
			if (seen.add(d))
				docs.add(d);
		for (XBRLDTSDocument d : docs) {
			try {
				d.clear();
			} catch (Throwable t) {
				if (first == null)
					first = t;
			}
		}
		List<XBRLPlugInProcessor> ps;
		synchronized (processors) {
			ps = new ArrayList<XBRLPlugInProcessor>(processors.values());
			processors.clear();
			configuredProcessors.clear();
		}
		for (XBRLPlugInProcessor p : ps) {
			try {
				p.clear();
			} catch (Throwable t) {
				if (first == null)
					first = t;
			}
		}
		synchronized (bases) {
			for (Map<Integer, DTSBase> m : bases.values())
				for (DTSBase b : m.values())
					b.clear();
			bases.clear();
			baseRoleCodes.clear();
		}
		synchronized (dtsKeys) {
			codeDocuments.clear();
			dtsKeys.clear();
		}
		cache.clear();
		cacheVersion++;
		synchronized (children) {
			children.clear();
		}
		synchronized (parents) {
			parents.clear();
		}
		synchronized (resources) {
			resources.clear();
			resourcesByNode.clear();
			resourceRoles = null;
		}
		synchronized (roleTypes) {
			roleTypes.clear();
		}
		synchronized (arcroleTypes) {
			arcroleTypes.clear();
		}
		synchronized (sourcesByNamespace) {
			sourcesByNamespace.clear();
		}
		synchronized (changeIdListeners) {
			changeIdListeners.clear();
		}
		synchronized (batches) {
			batches.clear();
		}
		// the listeners of the object model that was cleared go with it; STATUS_CHANGED listeners
		// have been told (CLEARING) and remove themselves
		for (PropertyChangeListener l : pcs.getPropertyChangeListeners()) {
			if (l instanceof java.beans.PropertyChangeListenerProxy) {
				java.beans.PropertyChangeListenerProxy proxy = (java.beans.PropertyChangeListenerProxy) l;
				if (!"STATUS_CHANGED".equals(proxy.getPropertyName()))
					pcs.removePropertyChangeListener(proxy.getPropertyName(), proxy.getListener());
			}
		}
		synchronized (bannedEvents) {
			delayedEvents.clear();
		}
		clearEqualsCaches();
		rootURIs.clear();
		rootURI = null;
		reportPackage = null;
		inlineDocuments.clear();
		topLevelSchemaUsage.clear();
		seenNamespaces.clear();
		compiledProcessors.clear();
		keyElementsInterceptorHelper = null;
		underEvaluationInstance = null;
		underValidationReport = null;
		lrrChecker = null;
		infosetRead = false;
		validationReport = new XBRLValidationReport(this);
		setStatus(Status.CLEARED);
		if (first != null)
			throw first;
	}
}
