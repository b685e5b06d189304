/*
 * Compiles the XBRL Formula resources of a DTS container and runs them against an XBRL instance.
 * compileResources first groups resource nodes into lists keyed by FormulaResourceSG. When no list
 * has been filled beforehand, it finds those nodes with XPath schema-element tests. It then builds
 * objects from the lists in a fixed order: custom functions, simple filters, boolean filters,
 * variables and parameters, formulas, assertions and messages. Formulas and assertions that fail
 * their static check are queued and dropped at the end. validate evaluates the formulas one by one
 * into a fresh output instance, then hands value, existence and consistency assertions to
 * XBRLParallelValidation, collecting everything in an XBRLValidationReport. Per-run caches are
 * rebuilt for each run, and per-thread evaluation state lives in ThreadLocals that evaluation code
 * reads back through the getters.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.DTSContainerPropertiesHelper;
import com.elbeno.xbrl.om.HasCreateFormulaParameterResolver;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.XBRLCompilableProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLLibraryFactory;
import com.elbeno.xbrl.om.XBRLNamespaceContext;
import com.elbeno.xbrl.om.XBRLRSCustomFunctionLibraryAbstract;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.XPathOnXMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.assertions.EvaluableAssertion;
import com.elbeno.xbrl.om.assertions.XBRLAssertion;
import com.elbeno.xbrl.om.assertions.XBRLConsistencyAssertion;
import com.elbeno.xbrl.om.assertions.XBRLExistenceAssertion;
import com.elbeno.xbrl.om.assertions.XBRLValueAssertion;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.errors.XBRLInterruptedException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.ReferenceLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.aspects.tests.XFCompleteScenarioAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFCompleteSegmentAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFConceptAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFDimensionsTestController;
import com.elbeno.xbrl.om.formula.aspects.tests.XFEntityAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFExplicitDimensionAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFNonXDTScenarioAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFNonXDTSegmentAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFPeriodAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFTypedDimensionAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFUnitAspectTest;
import com.elbeno.xbrl.om.formula.errors.XBRLAssertionSeverityExpression;
import com.elbeno.xbrl.om.formula.errors.XBRLResultMessage;
import com.elbeno.xbrl.om.formula.errors.XFRuntimeException;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveNoCustomFunctionSignature;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveParameterCyclicDependencies;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveParameterNameClash;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveUnresolvedDependency;
import com.elbeno.xbrl.om.formula.filters.XBRLAncestorFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLAndFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLAspectCoverFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLConceptBalanceFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLConceptCustomAttributeFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLConceptDataTypeFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLConceptNameFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLConceptPeriodTypeFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLConceptRelationFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLConceptSubstitutionGroupFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLExplicitDimensionFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLFilterOrderTool;
import com.elbeno.xbrl.om.formula.filters.XBRLFilterOrderToolImpl;
import com.elbeno.xbrl.om.formula.filters.XBRLGeneralFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLGeneralMeasuresFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLIdentifierFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLLocationFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLLogicalOpFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLMatchConceptFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLMatchDimensionFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLMatchEntityIdentifierFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLMatchLocationFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLMatchNonXDTScenarioFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLMatchNonXDTSegmentFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLMatchPeriodFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLMatchScenarioFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLMatchSegmentFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLMatchUnitFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLOrFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLParentFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLPeriodEndFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLPeriodFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLPeriodForeverFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLPeriodInstantDurationFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLPeriodInstantFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLPeriodStartFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLRegExpIdentifierFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLRegExpSchemeFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLRelativeFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLScenarioFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLSegmentFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLSiblingFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLSingleMeasureFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLSpecificIdentifierFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLSpecificSchemeFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLTypedDimensionFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLValueNilFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLValuePrecisionFilter;
import com.elbeno.xbrl.om.formula.functions.RSFunctionLibrary;
import com.elbeno.xbrl.om.formula.functions.XFFFunctionLibrary;
import com.elbeno.xbrl.om.formula.functions.XFIFunctionLibrary;
import com.elbeno.xbrl.om.formula.functions.XFMFunctionLibrary;
import com.elbeno.xbrl.om.formula.functions.custom.XBRLCustomFunctionImplementation;
import com.elbeno.xbrl.om.formula.functions.custom.XBRLCustomFunctionsLibraryList;
import com.elbeno.xbrl.om.formula.util.AspectsCache;
import com.elbeno.xbrl.om.formula.util.FactHasExplicitDimensionValueCache;
import com.elbeno.xbrl.om.formula.util.FilterMemberCache;
import com.elbeno.xbrl.om.formula.util.XBRLEvaluationContext;
import com.elbeno.xbrl.om.formula.util.XFIFactExplicitDimensionValueCache;
import com.elbeno.xbrl.om.formula.util.XPathHelper;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.table.layout.FactsListClassifier;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.EmptySet;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.JoinedIterator;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XBRLParallelValidation;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;
import com.saxonica.config.EnterpriseConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * XBRL Formula Processor. This class processes formula, validation, custom
 * function, parameter, consistency assertion and existence assertion artifacts.
 */
public class XBRLFormulaProcessor implements XBRLCompilableProcessor {

    /**
     * One logger shared by every processor instance. The trace and debug calls below are wrapped
     * in isTraceEnabled or isDebugEnabled checks, so their message strings are only built when
     * that level is active.
     */
    private static Logger log = LogManager.getLogger(XBRLFormulaProcessor.class);
    public static QName qError = new QName("http://www.reportingstandard.com/formulaProcessor", "EncapsulatedXBRLException", "RS");
    /**
     * Key under which the processor registers both with its container and with
     * DTSContainerPropertiesHelper. create looks the processor up by this key and returns the
     * registered one before it builds a new processor, so repeated create calls on one container
     * share one instance.
     */
    public static final String PROCESSORNAME = "XBRLFormula";

    /**
     * Arcrole URIs read by the lazy getters further down. Each getter resolves its URI to the
     * first XBRLArcroleType the DTS declares for it and caches that object in the matching field.
     */
    @SuppressWarnings("javadoc")
    public static final String variable_set_arcrole_URI = "http://xbrl.org/arcrole/2008/variable-set";
    @SuppressWarnings("javadoc")
    public static final String variable_filter_arcrole_URI = "http://xbrl.org/arcrole/2008/variable-filter";
    @SuppressWarnings("javadoc")
    public static final String variable_set_filter_arcrole_URI = "http://xbrl.org/arcrole/2008/variable-set-filter";
    @SuppressWarnings("javadoc")
    public static final String variable_set_precondition_arcrole_URI = "http://xbrl.org/arcrole/2008/variable-set-precondition";
    @SuppressWarnings("javadoc")
    public static final String equality_definition_arcrole_URI = "http://xbrl.org/arcrole/2008/equality-definition";
    @SuppressWarnings("javadoc")
    public static final String consistency_assertion_formula_URI = "http://xbrl.org/arcrole/2008/consistency-assertion-formula";
    @SuppressWarnings("javadoc")
    public static final String consistency_assertion_parameter_URI = "http://xbrl.org/arcrole/2008/consistency-assertion-parameter";
    @SuppressWarnings("javadoc")
    public static final String assertion_satisfied_message_URI = "http://xbrl.org/arcrole/2010/assertion-satisfied-message";
    @SuppressWarnings("javadoc")
    public static final String assertion_unsatisfied_message_URI = "http://xbrl.org/arcrole/2010/assertion-unsatisfied-message";
    @SuppressWarnings("javadoc")
    public static final String boolean_filter_arcrole_URI = "http://xbrl.org/arcrole/2008/boolean-filter";
    @SuppressWarnings("javadoc")
    public static final String assertion_set_arcrole_URI = "http://xbrl.org/arcrole/2008/assertion-set";
    @SuppressWarnings("javadoc")
    public static final String function_implementation_URI = "http://xbrl.org/arcrole/2010/function-implementation";

    /**
     * Container this processor serves. It is set in the constructor and set to null by clear,
     * after which getContainer returns null and every method that reaches the container through it
     * can no longer run.
     */
    private DTSContainer dts;

    /**
     * Static, so one value is shared by all processors in the JVM. Each initialize call overwrites
     * it from its own container's StrictSpecificationXPath property, so the container initialized
     * last decides the value for all of them.
     */
    private static boolean strictXPath = false;

    /**
     * Cached arcrole types, each filled by its getter on first use. A null value means either not
     * looked up yet or not declared in the DTS, so an arcrole the DTS lacks is looked up again on
     * every call. clear resets them all to null.
     */
    private XBRLArcroleType variable_set = null;
    private XBRLArcroleType variable_filter = null;
    private XBRLArcroleType variable_set_filter = null;
    private XBRLArcroleType variable_set_precondition = null;
    private XBRLArcroleType equality_definition = null;
    private XBRLArcroleType consistency_assertion_parameter = null;
    private XBRLArcroleType consistency_assertion_formula = null;
    private XBRLArcroleType boolean_filter = null;

    private XBRLArcroleType assertion_satisfied_message = null;
    private XBRLArcroleType assertion_unsatisfied_message = null;
    private XBRLArcroleType assertion_set = null;
    private XBRLArcroleType function_implementation = null;

    /**
     * Formulas in the order they were added; evaluateFormulaSet walks them in that order.
     * vToRemoveFormulas collects formulas whose static check failed during compileResources; they
     * are subtracted from vFormulas, and the queue emptied, only at the end of that method.
     */
    private List<XBRLFormula> vFormulas = new LinkedList<>();
    private List<XBRLFormula> vToRemoveFormulas = new LinkedList<>();

    /**
     * Assertion lists that validate joins into one stream for the parallel validator. The two
     * vToRemove lists hold entries that failed staticCheck and are subtracted from these lists at
     * the end of compileResources, in the same deferred way as formulas.
     */
    private List<XBRLAssertion> vAssertions = new LinkedList<>();

    private List<XBRLConsistencyAssertion> vConsistencyAssertions = new LinkedList<>();

    private List<XBRLAssertion> vToRemoveAssertions = new LinkedList<>();
    private List<XBRLConsistencyAssertion> vToRemoveConsistencyAssertions = new LinkedList<>();

    /**
     * Libraries attached to XPath static contexts by addCustomLibraries. They come from
     * loadLibraries (one per container factory), from addCustomFunctionLibrary, and from
     * getCustomFunctionsLibraryList, which appends the implementation list once.
     * vCustomFunctionDeclarations holds the declared signatures that compileResources checks
     * against these libraries.
     */
    private List<FunctionLibrary> vCustomFunctionLibraries = new LinkedList<>();
    private List<XBRLCustomFunction> vCustomFunctionDeclarations = new LinkedList<>();

    /**
     * Elapsed nanoseconds per assertion label for the current run. informEnd writes it from
     * parallel workers, which is why it is a concurrent map, and getStatus turns it into sorted
     * arrays. It is cleared at the start and end of each run, so timings outlive a run only inside
     * the status snapshot taken just before the last clear.
     */
    private Map<String, Long> htAssertionsTime = new ConcurrentHashMap<>();

    /**
     * Monitor for the executed counters and maxElapsedTime, which informEnd updates from
     * concurrent assertion workers. nExecutedFormulas is not touched under it, because only the
     * sequential formula loop increments it.
     */
    private Object LCK_executionCounters = new Object();

    /**
     * Snapshot that getStatus returns unchanged once set. validate and evaluate set it to null at
     * their start so that the getStatus call at their end builds a fresh snapshot, which then
     * stays fixed until the next run.
     */
    private FormulaProcessorStatus lastStatusReport = null;

    /**
     * Largest single assertion time in nanoseconds seen by informEnd. Unlike the counters below
     * it, no run and not even clear resets it, so it holds the maximum over the lifetime of the
     * processor object.
     */
    private long maxElapsedTime = 0;
    private int nExecutedFormulas = 0;
    private int nExecutedAssertions = 0;
    private int nExecutedConsistencyAssertions = 0;

    /**
     * Report that currently receives results, exposed through getValidationReport. It is a plain
     * field seen by all threads: evaluateFormulaSet sets it for each formula and nulls it
     * afterwards, and validate sets it around the assertion phase and restores the previous value
     * when that phase ends.
     */
    private XBRLValidationReport validationReport = null;

    /**
     * Instances searched by getUnitById, getElementById and getContextById. The instance-change
     * listener appends each new under-evaluation instance and empties the whole list when the new
     * value is null.
     */
    private List<XBRLInstance> vInScopeInstances = new LinkedList<>();

    /**
     * LCK_htVariableParameters guards the parameter map. The LinkedHashMap keeps parameters in
     * registration order, which is the order in which getParametersForBinding and collectVariables
     * report them.
     */
    private Object LCK_htVariableParameters = new Object();
    private Map<QName, XBRLVariableParameter> htVariableParameters = new LinkedHashMap<>();

    /**
     * Resolver for parameter values. It stays null until set, and getParameterResolver substitutes
     * a HasNothingParamemetersResolver on first request when none was set.
     */
    private XBRLFormulaParametersResolver pResolver = null;

    /**
     * Per-thread evaluation state. Each setter stores a value for the calling thread only and
     * removes the entry when given null, so parallel assertion workers do not see one another's
     * variable set, resource id, variable name or resolvers.
     */
    private ThreadLocal<XBRLVariablesHolder> underEvaluationVariableSet = new ThreadLocal<>();
    private ThreadLocal<String> underEvaluationResourceId = new ThreadLocal<>();
    private ThreadLocal<QName> underEvaluationVariable = new ThreadLocal<>();
    private ThreadLocal<HasUncoveredAspectValueResolver> uncoveredAspectValueResolver = new ThreadLocal<>();
    private ThreadLocal<HasFallbackValueResolver> fallbackValueResolver = new ThreadLocal<>();
    private ThreadLocal<HasUncoveredDimensionalAspectsResolver> dimensionalAspectsResolver = new ThreadLocal<>();
    private ThreadLocal<HasUncoveredNonDimensionalAspectsResolver> nonDimensionalAspectsResolver = new ThreadLocal<>();

    /**
     * Resource whose XPath is being compiled on the current thread.
     * compileExpressionAndCollectRequiredVariables sets it and removes it in a finally block, so
     * code running during that compilation can reach the resource through
     * getUnderCompilationFormulaResource.
     */
    private ThreadLocal<XBRLFormulaResource> underCompilationFormulaResource = new ThreadLocal<>();

    /**
     * Per-run caches, each behind its own lock. validate and evaluate install fresh objects before
     * evaluating and clear and null them afterwards. Their getters create one lazily when asked
     * outside a run, so callers never receive null from them.
     */
    private Object LCK_aspectsCache = new Object();
    private AspectsCache aspectsCache = null;

    private Object LCK_filterMemberCache = new Object();
    private FilterMemberCache filterMemberCache = null;

    private Object LCK_explicitDimensionValueCache = new Object();
    private FactHasExplicitDimensionValueCache explicitDimensionValueCache = null;

    /**
     * Filter ordering strategy. getFilterOrderInstance loads it once from a class-name property
     * and keeps it until clear.
     */
    private XBRLFilterOrderTool filterOrderToolInstance = null;

    private XBRLCustomFunctionsLibraryList customFunctionsImplementationLibraryList = null;

    /**
     * Resource identifiers that evaluateFormulaSet skips. The field is null until the first
     * isExcluded call reads the exclusion file; the set is then kept until clear, so later edits
     * to the file are not picked up.
     */
    private HashSet<String> exclusions = null;

    /**
     * Maps each resource subgroup to the list of nodes collected for that
     * subgroup.
     */
    private Map<FormulaResourceSG, LinkedList<NodeInfo>> htLists = new ConcurrentHashMap<>();

    /**
     * Executables registered through addCompiledXPathExecutable. At the start of each validate,
     * their key managers drop the indexes built for the target document, so XPath keys are rebuilt
     * against that document's current content.
     */
    private Collection<XPathExecutable> xPathExecutablesList = new ConcurrentLinkedQueue<>();

    private Object LCK_fClassifier = new Object();
    /**
     * Fact classifier built lazily by getFactsSelector under LCK_fClassifier and released by
     * clear.
     */
    private FactsListClassifier fClassifier = null;

    /**
     * Decides whether validate(XBRLInstance) releases the instance before the parallel assertion
     * phase and locks it again afterwards. The no-argument validate switches it off for the length
     * of its call and back on in finally.
     */
    private boolean bCheckLock = true;

    /**
     * Set by initialize so that libraries and the property listener are installed only once; clear
     * resets it so a later initialize would install them again.
     */
    private boolean bInitialized = false;

    /**
     * Reacts to the container's UnderEvaluationInstance property. It discards the aspect universe
     * so getAspectsUniverse rebuilds it for the new instance. It then appends the new instance to
     * the in-scope list, or empties the list when the new value is null. Earlier instances stay in
     * the list when a non-null value arrives.
     */
    private PropertyChangeListener onInstanceSetPropertyChange = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
            XBRLInstance oTargetObject = (XBRLInstance) evt.getNewValue();
            // The universe is cleared under its own lock, so it cannot be set to null while
            // getAspectsUniverse is in the middle of building it.
            synchronized (LCK_aspectsUniverse) {
                aspectsUniverse = null;
            }
            if (oTargetObject != null) {
                addInScopeInstance(oTargetObject);
            }
            else {
                removeAllInScopeInstances();
            }
        }
    };

    /**
     * Function libraries created lazily by their getters, each holding a reference back to this
     * processor. One instance of each is shared by every XPath static context this processor
     * configures.
     */
    private XFIFunctionLibrary xfiFunctionLib = null;
    private XFFFunctionLibrary xffFunctionLibrary = null;
    private XFMFunctionLibrary xfmFunctionLibrary = null;
    private RSFunctionLibrary rsFunctionLibraryInstance = null;

    /**
     * Total count and localized label shown in the progress bar by setBarMessage. validate sets
     * both just before the assertion phase; until then the label keeps its initial value.
     */
    private int totalAssertions = 0;
    private String assertions = "Assertions";

    private Object LCK_aspectsUniverse = new Object();
    /**
     * Dimension aspects found in the under-evaluation instance. getAspectsUniverse builds the set
     * lazily and the instance-change listener discards it.
     */
    private Set<Aspect> aspectsUniverse = null;

    private Object LCK_xfiCache = new Object();
    /**
     * Cache of explicit dimension values per fact, created lazily with the container by
     * getCacheXFIFactExplicitDimension and released by clear.
     */
    private XFIFactExplicitDimensionValueCache xfiCache = null;

    /**
     * Dimension names per fact, filled by getAllDimensions. It lives until clear, so entries
     * persist across validations of different instances.
     */
    private Map<XBRLFact, Collection<? extends QName>> cacheFactDimensions = new ConcurrentHashMap<>();

    /**
     * Compiled dimension aspect tests keyed by dimension QName. Fact-variable processing stores
     * and reuses them through putInCache and getFromCache; only clear empties these maps.
     */
    private Map<QName, XFTypedDimensionAspectTest> cacheCompiledTypedTests = new ConcurrentHashMap<>();
    private Map<QName, XFExplicitDimensionAspectTest> cacheCompiledExplicitTests = new ConcurrentHashMap<>();

    private Object LCK_xpathHelper = new Object();
    /**
     * Holder created lazily by the first setXPathHelper call. getXPathHelper returns null until
     * then.
     */
    private ThreadLocal<XPathHelper> xpathHelper = null;

    /**
     * XPath expressions are used to find the formula resources only when no
     * resource has been collected by subgroup yet.
     * 
     * @return true if no subgroup list has been collected
     */
    private boolean useXPathToExploreResources() {
        // Returns true while no subgroup list exists, that is, when nothing called addNode before
        // compileResources. Fifo.repeat removes each drained subgroup and compileResources clears
        // the map at its end, so a later compileResources call scans the DTS again.
        return htLists.size() == 0;
    }

    /**
     * Private constructors force callers through create, which reuses a processor already
     * registered on the container.
     */
    private XBRLFormulaProcessor() {
    }

    /**
     * @param dts
     * @throws XBRLValidationException
     * @throws LicenseVerificationException
     */
    private XBRLFormulaProcessor(DTSContainer dts) throws LicenseVerificationException, XBRLValidationException {

        // The license check runs before anything else, so if the feature is missing, the
        // constructor throws before any registration or initialization.
        Platform.getVerifier().verifyFeature("FP",
                "The supplied license does not support XBRL Formula validation. Contact Example Vendor sales at http://www.vendor.example");

        // Property declarations are kept process-wide in DTSContainerPropertiesHelper. They are
        // made only when that helper has no processor of this name yet, so later processors for
        // other containers skip them.
        boolean bFirstRegistration = !DTSContainerPropertiesHelper.isProcessorRegistered(PROCESSORNAME);

        if (bFirstRegistration) {
            registerProcessorStatic();
        }

        this.dts = dts;

        // Registration comes before initialize. If initialize throws, the container already holds
        // this processor under PROCESSORNAME, and create will return it from then on.
        dts.registerProcessor(PROCESSORNAME, this);

        initialize();
    }

    /**
     * Registers this processor and its properties in the container properties
     * helper.
     */
    public static void registerProcessorStatic() {

        // Registers the processor name with a GUI label, tooltip and an array holding
        // XBRLDimensions, then declares each configurable property. Every addProperty call passes
        // the key, a label and tooltip from Messages, and then a value that appears again among
        // the values listed after it, for example "true", then "true", "false".
        DTSContainerPropertiesHelper.registerProcessor(PROCESSORNAME, Messages.getString("FORMULAPROCESSORNAMEONGUIS"), //$NON-NLS-1$  
                Messages.getString("FORMULAPROCESSORNAMEONGUIS_TOOLTIP"), new String[] { "XBRLDimensions" }); //$NON-NLS-1$ 

        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/DimensionsProcessor/DefaultsApplicancy", Messages.getString("DEFAULT_DIMENSIONS_APPLICANCY"), Messages.getString("DEFAULT_DIMENSIONS_APPLICANCY_TOOLTIP"), "Defaults-ALWAYS-apply", "Defaults-ALWAYS-apply", //$NON-NLS-1$  //$NON-NLS-2$ 
                "Defaults-NOT-apply"); //$NON-NLS-1$  

        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/FormulaProcessor/GeneralVariableSchemaAware",
                Messages.getString("FORMULA_PROCESSOR_GENERAL_VARIABLE_SCHEMA_AWARE"), Messages.getString("FORMULA_PROCESSOR_GENERAL_VARIABLE_SCHEMA_AWARE_TOOLTIP"), "true", "true", "false");

        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/properties/s-equal", Messages.getString("USE_SEQUAL_AS_XBRL_COMPLIANT"),
                Messages.getString("USE_SEQUAL_AS_XBRL_COMPLIANT_TOOLTIP"), "XBRL_COMPLIANT", "XBRL_COMPLIANT", "FORMULA_COMPLIANT");

        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/properties/x-equal", Messages.getString("USE_XEQUAL_AS_XBRL_COMPLIANT"),
                Messages.getString("USE_XEQUAL_AS_XBRL_COMPLIANT_TOOLTIP"), "XBRL_COMPLIANT", "XBRL_COMPLIANT", "FORMULA_COMPLIANT");

        // EnableMessageExtensions is read by compileResources and by the XPath scan. Message and
        // severity-expression resources are collected and built only when it parses as true.
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/FormulaProcessor/EnableMessageExtensions",
                Messages.getString("FORMULA_PROCESSOR_ENABLE_ASSERTION_MESSAGE_EXTENSIONS"), Messages.getString("FORMULA_PROCESSOR_ENABLE_ASSERTION_MESSAGE_EXTENSIONS_TOOLTIP"), "true", "true", "false");

        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/FormulaProcessor/DefaultMessageRole",
                Messages.getString("FORMULA_PROCESSOR_DEFAULT_MESSAGE_ROLE"), Messages.getString("FORMULA_PROCESSOR_DEFAULT_MESSAGE_ROLE_TOOLTIP"), "http://www.xbrl.org/2010/role/message",
                "http://www.xbrl.org/2010/role/message", "http://www.xbrl.org/2008/role/verboseMessage", "http://www.xbrl.org/2008/role/terseMessage");

        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/FormulaProcessor/RetainInputInstanceOnAssertionResults",
                Messages.getString("FORMULA_PROCESSOR_RETAIN_INPUT_INTANCE_ON_ASSERTION_RESULTS"), Messages.getString("FORMULA_PROCESSOR_RETAIN_INPUT_INTANCE_ON_ASSERTION_RESULTS_TOOLTIP"), //$NON-NLS-1$  //$NON-NLS-2$
                "false", "false", "true"); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$

        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/FormulaProcessor/RetainAfterFormulaInstanceOnAssertionResults",
                Messages.getString("FORMULA_PROCESSOR_RETAIN_AFTER_FORMULA_INTANCE_ON_ASSERTION_RESULTS"), Messages.getString("FORMULA_PROCESSOR_RETAIN_AFTER_FORMULA_INTANCE_ON_ASSERTION_RESULTS_TOOLTIP"), //$NON-NLS-1$  //$NON-NLS-2$
                "false", "false", "true"); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$

        // The allowed values here are error and warning, with error placed first after the tooltip
        // like the other defaults.
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/FormulaProcessor/LevelOfExceptionsInsideFilterXPathExpressions",
                Messages.getString("FORMULA_PROCESSOR_LEVEL_OF_EXCEPTIONS_INSIDE_FILTER_XPATH_EXPRESSIONS"), Messages.getString("FORMULA_PROCESSOR_LEVEL_OF_EXCEPTIONS_INSIDE_FILTER_XPATH_EXPRESSIONS_TOOLTIP"), //$NON-NLS-1$  //$NON-NLS-2$
                "error", "error", "warning"); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$

        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/FormulaProcessor/IgnoreAssertionSatisfied", Messages.getString("FORMULA_PROCESSOR_IGNORE_ASSERTION_SATISFIED"),
                Messages.getString("FORMULA_PROCESSOR_IGNORE_ASSERTION_SATISFIED_TOOLTIP"), "false", "false", "true");

        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/FormulaProcessor/IgnoreAssertionNotSatisfied",
                Messages.getString("FORMULA_PROCESSOR_IGNORE_ASSERTION_NOT_SATISFIED"), Messages.getString("FORMULA_PROCESSOR_IGNORE_ASSERTION_NOT_SATISFIED_TOOLTIP"), "false", "false", "true");

        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/FormulaProcessor/UseGlobalParameters", Messages.getString("FORMULA_PROCESSOR_USE_GLOBAL_PARAMETERS"),
                Messages.getString("FORMULA_PROCESSOR_USE_GLOBAL_PARAMETERS_TOOLTIP"), "false", "false", "true");

        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/FormulaProcessor/ValidateExternalDoc",
                Messages.getString("FORMULA_PROCESSOR_SCHEMA_VALIDATE_EXTERNAL_DOCS"), Messages.getString("FORMULA_PROCESSOR_SCHEMA_VALIDATE_EXTERNAL_DOCS_TOOLTIP"), "true", "true", "false");

        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/Functions/useTargetroleInXfiFilterMemberNetworkSelection",
                Messages.getString("FUNCTIONS_USE_TARGETROLE_IN_XFI_FILTER_MEMBER_NETWORK_SELECTION"), Messages.getString("FUNCTIONS_USE_TARGETROLE_IN_XFI_FILTER_MEMBER_NETWORK_SELECTION_TOOLTIP"), "true",
                "true", "false");

        // IgnoreXPathExceptions is read by the assertion worker and by Fifo.repeat. When it parses
        // as true, an XFValidationException raised during compilation or assertion evaluation is
        // dropped instead of being added to the report.
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/FormulaProcessor/IgnoreXPathExceptions", Messages.getString("FORMULA_PROCESSOR_IGNORE_XPATH_EXCEPTIONS"),
                Messages.getString("FORMULA_PROCESSOR_IGNORE_XPATH_EXCEPTIONS_TOOLTIP"), "false", "false", "true");
    }

    private void initialize() throws LicenseVerificationException, XBRLValidationException {
        // Makes initialize run once until clear resets the flag. The flag is set before
        // loadLibraries, so if loading throws, a later initialize call does not retry.
        if (bInitialized) {
            return;
        }
        bInitialized = true;
        loadLibraries();
        // Boolean.parseBoolean returns false for null and for any text other than a
        // case-insensitive "true", so a missing property turns strict XPath off for every
        // processor.
        String property = getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/StrictSpecificationXPath");
        XBRLFormulaProcessor.strictXPath = Boolean.parseBoolean(property);

        // Without this listener the in-scope instance list and the aspect universe would not
        // follow changes of the under-evaluation instance; clear removes it again.
        getContainer().addPropertyChangeListener("UnderEvaluationInstance", onInstanceSetPropertyChange);
    }

    private void loadLibraries() throws LicenseVerificationException, XBRLValidationException {
        // Each custom function factory registered on the container yields one library.
        // addCustomFunctionLibrary links it back to this processor and appends it to
        // vCustomFunctionLibraries.
        for (XBRLLibraryFactory lib : dts.getCustomFunctionFactories()) {
            addCustomFunctionLibrary(lib.create());
        }
    }

    @Override
    public void configure(Properties properties) {
        // Properties.get returns the raw stored object, so the resolver factory has to be stored
        // as an object; a value of another type fails this cast. When the entry is absent, nothing
        // is registered and getParameterResolver later falls back to its default.
        HasCreateFormulaParameterResolver createFormulaParameterResolver = (HasCreateFormulaParameterResolver) properties
                .get("http://www.reportingstandard.com/FormulaProcessor/ParameterResolver");
        if (createFormulaParameterResolver != null) {
            createFormulaParameterResolver.createAndRegisterFormulaParameterResolver(this.getContainer());
        }
    }

    private XFIFunctionLibrary getXFIFunctionLibrary() {
        // Created on first use and then reused, so every static context gets the same XFI library
        // object.
        if (xfiFunctionLib == null) {
            xfiFunctionLib = new XFIFunctionLibrary(this);
        }
        return xfiFunctionLib;
    }

    /**
     * Append a function library to obtain XFI system provided functions to
     * static context of a XPath expression
     * 
     * @param s
     */
    public void addXFILibrary(StaticContext s) {
        // Only a FunctionLibraryList can take extra libraries; any other function library leaves
        // the context unchanged. The scan by type keeps a second XFI library from being appended
        // when the same context is configured twice.
        FunctionLibrary lib = s.getFunctionLibrary();
        if (lib instanceof FunctionLibraryList) {
            for (FunctionLibrary fLib : ((FunctionLibraryList) lib).getLibraryList()) {
                if (fLib instanceof XFIFunctionLibrary) {
                    // already registered
                    return;
                }
            }
            ((FunctionLibraryList) lib).addFunctionLibrary(getXFIFunctionLibrary());
        }
    }

    private XFFFunctionLibrary getXFFFunctionLibrary() {
        if (xffFunctionLibrary == null) {
            xffFunctionLibrary = new XFFFunctionLibrary(this);
        }
        return xffFunctionLibrary;
    }

    /**
     * Lazy loads an XFM function library instance for this processor
     * 
     * @return XFMFunctionLibrary
     */
    private XFMFunctionLibrary getXFMFunctionLibrary() {
        if (xfmFunctionLibrary == null) {
            xfmFunctionLibrary = new XFMFunctionLibrary(this);
        }
        return xfmFunctionLibrary;
    }

    /**
     * Append a function library to obtain XFF system provided functions to
     * static context of a XPath expression
     * 
     * @param s
     */
    public void addXFFLibrary(StaticContext s) {
        // Same pattern as addXFILibrary: the XFF library is appended once per FunctionLibraryList
        // and nothing happens for other library types.
        FunctionLibrary lib = s.getFunctionLibrary();
        if (lib instanceof FunctionLibraryList) {
            for (FunctionLibrary fLib : ((FunctionLibraryList) lib).getLibraryList()) {
                if (fLib instanceof XFFFunctionLibrary) {
                    // already registered
                    return;
                }
            }
            ((FunctionLibraryList) lib).addFunctionLibrary(getXFFFunctionLibrary());
        }
    }

    /**
     * Append a function library to obtain XFM system provided functions to
     * static context of a XPath expression
     * 
     * @param s
     */
    public void addXFMLibrary(StaticContext s) {
        // Same pattern for the XFM library, whose single instance comes from
        // getXFMFunctionLibrary.
        FunctionLibrary lib = s.getFunctionLibrary();
        if (lib instanceof FunctionLibraryList) {
            for (FunctionLibrary fLib : ((FunctionLibraryList) lib).getLibraryList()) {
                if (fLib instanceof XFMFunctionLibrary) {
                    // already registered
                    return;
                }
            }
            ((FunctionLibraryList) lib).addFunctionLibrary(getXFMFunctionLibrary());
        }
    }

    /**
     * Append a function library to obtain custom function implementations
     * 
     * @param s
     */
    public void addCustomLibraries(IndependentContext s) {

        // Walks vCustomFunctionLibraries in order. When the exact library object is already in the
        // context's list, the method returns at once and does not look at the libraries after it.
        // Otherwise it appends the library, and for RS-style libraries it also declares that
        // library's prefix and namespace in the context.
        FunctionLibrary ssc = s.getFunctionLibrary();

        if (ssc instanceof FunctionLibraryList) {
            for (FunctionLibrary lib : vCustomFunctionLibraries) {
                for (FunctionLibrary fLib : ((FunctionLibraryList) ssc).getLibraryList()) {
                    if (fLib == lib) {
                        // already registered
                        return;
                    }
                }
                ((FunctionLibraryList) ssc).addFunctionLibrary(lib);
                if (lib instanceof XBRLRSCustomFunctionLibraryAbstract) {
                    s.declareNamespace(((XBRLRSCustomFunctionLibraryAbstract) lib).getFunctionLibraryPrefix(), ((XBRLRSCustomFunctionLibraryAbstract) lib).getFunctionLibraryURI());
                }
            }
        }
    }

    /**
     * @return RS_FUNCTION_PREFIX:rs XPath specific functions
     */
    private RSFunctionLibrary getRsFunctionLibrary() {
        // One RSFunctionLibrary per processor, created on first use.
        if (rsFunctionLibraryInstance == null) {
            rsFunctionLibraryInstance = new RSFunctionLibrary(this);
        }
        return rsFunctionLibraryInstance;
    }

    /**
     * Append a function library to obtain rs defined functions
     * 
     * @param s
     */
    public void addRSLibrary(IndependentContext s) {
        // Appends the RS library once and declares its prefix twice: in the resolver when that
        // resolver is an XBRLNamespaceContext, and in the IndependentContext itself. This way the
        // prefix resolves whichever of the two the compiler consults.
        FunctionLibrary lib = s.getFunctionLibrary();
        if (lib instanceof FunctionLibraryList) {
            for (FunctionLibrary fLib : ((FunctionLibraryList) lib).getLibraryList()) {
                if (fLib instanceof RSFunctionLibrary) {
                    // already registered
                    return;
                }
            }
            RSFunctionLibrary rsFunctionLibrary = getRsFunctionLibrary();
            ((FunctionLibraryList) lib).addFunctionLibrary(rsFunctionLibrary);
            NamespaceResolver r = s.getNamespaceResolver();
            if (r instanceof XBRLNamespaceContext) {
                ((XBRLNamespaceContext) r).addNamespace(rsFunctionLibrary.getFunctionLibraryPrefix(), rsFunctionLibrary.getFunctionLibraryURI());
            }
            s.declareNamespace(rsFunctionLibrary.getFunctionLibraryPrefix(), rsFunctionLibrary.getFunctionLibraryURI());
        }
    }

    /**
     * @param dts
     * @return this formula processor from the container or a brand new one
     * @throws LicenseVerificationException
     * @throws XBRLValidationException
     */
    public static XBRLFormulaProcessor create(DTSContainer dts) throws LicenseVerificationException, XBRLValidationException {
        // The cast relies on the processor registered under PROCESSORNAME being an
        // XBRLFormulaProcessor. A new processor is built only when none is registered, and its
        // constructor performs the registration.
        XBRLFormulaProcessor p = (XBRLFormulaProcessor) dts.getProcessor(PROCESSORNAME);
        if (p != null) {
            return p;
        }

        return new XBRLFormulaProcessor(dts);
    }

    /**
     * @return http://xbrl.org/arcrole/2008/variable-set arcrole type
     */
    public XBRLArcroleType getVariableSetArcroleType() {
        // Lazy lookup shared by every arcrole getter. The first XBRLArcroleType the DTS lists for
        // the URI is cached. When the DTS lists none, get(0) throws IndexOutOfBoundsException, the
        // field stays null, and the lookup is repeated on the next call.
        if (variable_set == null) {
            try {
                variable_set = dts.getArcroleType(variable_set_arcrole_URI).get(0);
            } catch (IndexOutOfBoundsException e) {
                variable_set = null;
            }
        }
        return variable_set;
    }

    /**
     * @return http://xbrl.org/arcrole/2008/variable-filter arcrole type
     */
    public XBRLArcroleType getVariableFilterArcroleType() {
        if (variable_filter == null) {
            try {
                variable_filter = dts.getArcroleType(variable_filter_arcrole_URI).get(0);
            } catch (IndexOutOfBoundsException e) {
                variable_filter = null;
            }
        }
        return variable_filter;
    }

    /**
     * @return http://xbrl.org/arcrole/2008/variable-set-filter arcrole type
     */
    public XBRLArcroleType getVariableSetFilterArcroleType() {
        if (variable_set_filter == null) {
            try {
                variable_set_filter = dts.getArcroleType(variable_set_filter_arcrole_URI).get(0);
            } catch (IndexOutOfBoundsException e) {
                variable_set_filter = null;
            }
        }
        return variable_set_filter;
    }

    /**
     * @return http://xbrl.org/arcrole/2008/variable-set-precondition arcrole
     *         type
     */
    public XBRLArcroleType getVariableSetPreconditionArcroleType() {
        if (variable_set_precondition == null) {
            try {
                variable_set_precondition = dts.getArcroleType(variable_set_precondition_arcrole_URI).get(0);
            } catch (IndexOutOfBoundsException e) {
                variable_set_precondition = null;
            }
        }
        return variable_set_precondition;
    }

    /**
     * @return http://xbrl.org/arcrole/2008/equality-definition arcrole type
     */
    public XBRLArcroleType getEqualityDefinitionArcroleType() {
        if (equality_definition == null) {
            try {
                equality_definition = dts.getArcroleType(equality_definition_arcrole_URI).get(0);
            } catch (IndexOutOfBoundsException e) {
                equality_definition = null;
            }
        }
        return equality_definition;
    }

    /**
     * @return http://xbrl.org/arcrole/2008/consistency-assertion-parameter
     *         arcrole type
     */
    public XBRLArcroleType getConsistencyAssertionParameterArcroleType() {
        if (consistency_assertion_parameter == null) {
            try {
                consistency_assertion_parameter = dts.getArcroleType(consistency_assertion_parameter_URI).get(0);
            } catch (IndexOutOfBoundsException e) {
                consistency_assertion_parameter = null;
            }
        }
        return consistency_assertion_parameter;
    }

    /**
     * @return http://xbrl.org/arcrole/2008/consistency-assertion-formula arcrole
     *         type
     */
    public XBRLArcroleType getConsistencyAssertionFormulaArcroleType() {
        if (consistency_assertion_formula == null) {
            try {
                consistency_assertion_formula = dts.getArcroleType(consistency_assertion_formula_URI).get(0);
            } catch (IndexOutOfBoundsException e) {
                consistency_assertion_formula = null;
            }
        }
        return consistency_assertion_formula;
    }

    /**
     * @return http://xbrl.org/arcrole/2010/function-implementation arcrole
     *         type
     */
    public XBRLArcroleType getFunctionImplementarionArcroleType() {
        if (function_implementation == null) {
            try {
                function_implementation = dts.getArcroleType(function_implementation_URI).get(0);
            } catch (IndexOutOfBoundsException e) {
                function_implementation = null;
            }
        }
        return function_implementation;
    }

    /**
     * @return assertion-satisfied-message arcrole type
     */
    public XBRLArcroleType getAssertionSatisfiedMessageArcroleType() {
        if (assertion_satisfied_message == null) {
            try {
                assertion_satisfied_message = dts.getArcroleType(assertion_satisfied_message_URI).get(0);
            } catch (IndexOutOfBoundsException e) {
                assertion_satisfied_message = null;
            }
        }
        return assertion_satisfied_message;
    }

    /**
     * @return assertion-unsatisfied-message arcrole type
     */
    public XBRLArcroleType getAssertionUnsatisfiedMessageArcroleType() {
        if (assertion_unsatisfied_message == null) {
            try {
                assertion_unsatisfied_message = dts.getArcroleType(assertion_unsatisfied_message_URI).get(0);
            } catch (IndexOutOfBoundsException e) {
                assertion_unsatisfied_message = null;
            }
        }
        return assertion_unsatisfied_message;
    }

    /**
     * @return http://xbrl.org/arcrole/2008/boolean-filter arcrole type
     */
    public XBRLArcroleType getBooleanFilterArcroleType() {
        if (boolean_filter == null) {
            try {
                boolean_filter = dts.getArcroleType(boolean_filter_arcrole_URI).get(0);
            } catch (IndexOutOfBoundsException e) {
                boolean_filter = null;
            }
        }
        return boolean_filter;
    }

    /**
     * @return http://xbrl.org/arcrole/2008/assertion-set arcrole
     */
    public XBRLArcroleType getAssetionSetArcroleType() {
        if (assertion_set == null) {
            try {
                assertion_set = dts.getArcroleType(assertion_set_arcrole_URI).get(0);
            } catch (IndexOutOfBoundsException e) {
                assertion_set = null;
            }
        }
        return assertion_set;
    }

    @Override
    public synchronized XBRLValidationReport validate() {
        // Evaluates the document at the container's root URI only when it is an instance; any
        // other root yields null rather than an empty report. bCheckLock is switched off for the
        // call and restored in finally, so this path never releases or relocks the instance. The
        // method is synchronized on the processor, the same monitor getStatus uses.
        XMLDocumentURI underEvaluationDocument = dts.cacheGet(dts.getRootURI());
        if (underEvaluationDocument instanceof XBRLInstance) {
            bCheckLock = false;
            try {
                return validate((XBRLInstance) underEvaluationDocument);
            }
            finally {
                bCheckLock = true;
            }
        }
        return null;
    }

    @Override
    public XBRLValidationReport validate(XBRLDocument doc) {
        // Documents other than instances get an empty report bound to their own container instead
        // of null.
        if (doc instanceof XBRLInstance) {
            return validate((XBRLInstance) doc);
        }
        else {
            return new XBRLValidationReport(doc.getContainer());
        }
    }

    private boolean isExcluded(String resourceId) {
        // The exclusion file is read once, on the first lookup. Later lookups only query the
        // cached set.
        if (exclusions == null) {
            readExclusions();
        }
        return exclusions.contains(resourceId);
    }

    private void readExclusions() {
        // A new empty set is installed before reading, so when the file is missing the set stays
        // empty and nothing is excluded.
        exclusions = new HashSet<>();

        try {
            String exclusionFile = getContainer().getProperties().getProperty(
                    "http://www.reportingstandard.com/FormulaProcessor/ExclusionFile", "");

            File file = null;
            try {
                // The property value is first read as a URI and resolved against the JVM working
                // directory (user.dir), so a relative name such as excl.txt points to that file in
                // the start directory. Text that is not a valid URI is used as a plain file path
                // instead.
                URI uri = new URI(exclusionFile);
                uri = URITools.makeAbsolute(new File(System.getProperty("user.dir")).toURI(), uri);
                file = new File(uri);
            }
            catch (URISyntaxException e) {
                file = new File(exclusionFile);
            }

            try (FileReader fr = new FileReader(file); BufferedReader br = new BufferedReader(fr)) {
                String linea = null;

                // Each line becomes one identifier after trimming. Blank lines are skipped. The
                // '#' test runs before trimming, so only lines whose very first character is '#'
                // are comments. For example, the lines "f1", "", "#x" and "  f2  " yield the set
                // {f1, f2}.
                while ((linea = br.readLine()) != null) {
                    if (linea.trim().isEmpty())
                        continue;
                    if (linea.startsWith("#"))
                        continue;
                    exclusions.add(linea.trim());
                }

            }
        }
        catch (FileNotFoundException e) {
            // ignore
        }
        catch (Exception e) {
            e.printStackTrace();
            XMLTools.noopExceptionIgnored(e);
        }
    }

    /**
     * Executes formula validation for instance and return result report
     * 
     * @param oUnderEvaluation
     * @return validation-report
     */
    public XBRLValidationReport validate(XBRLInstance oUnderEvaluation) {
        // Equality caches are cleared first, so comparison results computed against a previous
        // instance are not reused.
        getContainer().clearEqualsCaches();

        // The previous under-evaluation instance is saved and put back in the outer finally,
        // leaving the container as it was before the call even when evaluation throws.
        XBRLInstance previousTargetObject = getContainer().setUnderEvaluationInstance(oUnderEvaluation);

        XBRLValidationReport result = new XBRLValidationReport(getContainer());

        try {
            synchronized (this) {
                // Counters and timings are reset under the processor monitor, which getStatus also
                // holds, so a concurrent getStatus sees either the old counters or the reset ones.
                htAssertionsTime.clear();
                lastStatusReport = null;
                nExecutedFormulas = 0;
                nExecutedAssertions = 0;
                nExecutedConsistencyAssertions = 0;

                // make sure that keys defined will use indexes from the current target document
                DocumentInfo xmlDoc = oUnderEvaluation.getDocumentRootNode().getDocumentRoot();
                // Only indexes built for this target document are dropped; indexes of other
                // documents held by the same key managers stay.
                for (XPathExecutable xPathExecutable : xPathExecutablesList) {
                    KeyManager km = xPathExecutable.getUnderlyingStaticContext().getKeyManager();
                    if (km != null) {
                        km.clearDocumentIndexes(xmlDoc);
                    }
                }
            }
            synchronized (LCK_aspectsCache) {
                // Fresh per-run caches are installed before any formula runs, so nothing cached
                // for a previous instance leaks into this run.
                aspectsCache = new AspectsCache();
            }
            synchronized (LCK_filterMemberCache) {
                filterMemberCache = new FilterMemberCache();
            }
            synchronized (LCK_explicitDimensionValueCache) {
                explicitDimensionValueCache = new FactHasExplicitDimensionValueCache(oUnderEvaluation);
            }

            // Formulas run first and one at a time. Each writes into the output instance that
            // evaluateFormulaSet attaches to result, and assertions start only after every formula
            // has been tried.
            evaluateFormulaSet(vFormulas, result, oUnderEvaluation, ExecutionTargetType.FORMULA);

            // The denominator for the progress bar counts both lists. For example, 8 value or
            // existence assertions plus 4 consistency assertions give 12, shown as "(n/12)" by
            // setBarMessage.
            totalAssertions = vAssertions.size() + vConsistencyAssertions.size();
            assertions = Messages.getString("FORMULA_PROCESSOR.ASSERTIONS"); //$NON-NLS-1$

            // The report is published through validationReport for the assertion phase. The
            // previously published report is restored in the inner finally.
            XBRLValidationReport oSavedResult = setCurrentValidationReport(result);
            // When the ParallelProcessing property is true and bCheckLock is on, the instance is
            // released before the workers start and locked again in finally, even if validation
            // throws.
            if (bCheckLock && Boolean.parseBoolean(getContainer().getProperties().getProperty("http://www.reportingstandard.com/ParallelProcessing"))) {
                oUnderEvaluation.release();
            }
            try {
                // JoinedIterator yields all of vAssertions first and then vConsistencyAssertions,
                // and both go through the same validator code. XBRLParallelValidation decides how
                // the assertions are spread over threads.
                XBRLParallelValidation.validateInParallel(new JoinedIterator<EvaluableAssertion>(vAssertions.iterator(), vConsistencyAssertions.iterator()),
                        this.<EvaluableAssertion> getAssertionValidatorCode(), result);
            }
            finally {
                setCurrentValidationReport(oSavedResult);
                if (bCheckLock && Boolean.parseBoolean(getContainer().getProperties().getProperty("http://www.reportingstandard.com/ParallelProcessing"))) {
                    oUnderEvaluation.lock();
                }
            }
        }
        finally {
            // Restores the container's previous instance and resets every variable parameter, so
            // parameter values computed for this instance are not reused in the next run.
            getContainer().setUnderEvaluationInstance(previousTargetObject);
            resetVariableParameterEvaluations();
        }

        // The status snapshot is taken before htAssertionsTime is cleared below, so per-assertion
        // timings survive only inside lastStatusReport.
        lastStatusReport = getStatus();

        // The per-run caches are emptied and dropped here. This code follows the try/finally, so
        // it runs only when the run ends without an exception.
        synchronized (LCK_aspectsCache) {
            aspectsCache.clear();
            aspectsCache = null;
        }
        synchronized (LCK_filterMemberCache) {
            filterMemberCache.clear();
            filterMemberCache = null;
        }
        synchronized (LCK_explicitDimensionValueCache) {
            explicitDimensionValueCache.clear();
            explicitDimensionValueCache = null;
        }
        synchronized (this) {
            htAssertionsTime.clear();
        }
        return result;
    }

    private void resetVariableParameterEvaluations() {
        // Every registered parameter is reset under the parameter lock, so no other thread can
        // register a parameter halfway through the loop.
        synchronized (LCK_htVariableParameters) {
            for (Map.Entry<QName, XBRLVariableParameter> ent : this.htVariableParameters.entrySet()) {
                ent.getValue().reset();
            }
        }
    }

    /**
     * @param <T>
     * 
     * @return a parallel assertion validator code
     */
    private <T extends EvaluableAssertion> XBRLParallelValidation.ValidationCode<T> getAssertionValidatorCode() {
        // Returns the per-assertion worker handed to XBRLParallelValidation. Each call can run on
        // any validator thread, which is why it sets the thread-local resource id itself and
        // clears it in finally.
        return new XBRLParallelValidation.ValidationCode<T>() {

            @Override
            public void validate(T assertion, XBRLValidationReport resultHolder) {
                // Timing starts before the null check, so even a null assertion is counted and
                // timed by informEnd under the label "(null)".
                long startNanos = System.nanoTime();

                try {
                    if (assertion != null) {
                        @SuppressWarnings("resource")
                        XBRLEvaluationContext context = new XBRLEvaluationContext();
                        // The resource id is set per thread, so code evaluated for this assertion
                        // reads the id of its own assertion, not one running on another worker.
                        setUnderEvaluationResourceId(XBRLResource.getResourceIdentifier(assertion.getResource()));

                        // When the container has no under-evaluation instance, the assertion is
                        // skipped but still counted and timed in finally.
                        if (dts.getUnderEvaluationInstance() != null) {
                            XBRLAssertionResult[] execute = assertion.evaluateAssertion(dts.getUnderEvaluationInstance(), context);
                            for (XBRLAssertionResult r : execute) {
                                resultHolder.addAssertionTest(r);
                            }
                        }
                    }
                }
                catch (XFValidationException e) {
                    Throwable cause = e.getCause();

                    // XPath failures get a prefix that names the assertion. Interrupted ones
                    // return without reporting anything, although finally still counts and times
                    // them.
                    if (cause instanceof XPathException) {
                        e.addPrefixMessage(String.format(Messages.getString("AssertionExecutor.HeadAssertionException"), assertion.getErrorIdentification())); //$NON-NLS-1$                        
                    }
                    else if (cause instanceof InterruptedException) {
                        return;
                    }

                    // The exception reaches the report unless IgnoreXPathExceptions parses as
                    // true.
                    if (!Boolean.parseBoolean(XBRLFormulaProcessor.this.getContainer().getProperties()
                            .getProperty("http://www.reportingstandard.com/FormulaProcessor/IgnoreXPathExceptions"))) {
                        resultHolder.addException(e);
                    }

                }
                catch (XFRuntimeException e) {
                    Throwable cause = e.getCause();

                    // A wrapped validation error is unwrapped into the report.
                    // ConcurrentModificationException is rethrown to the caller, and any other
                    // cause is only logged.
                    if (cause instanceof XFValidationException) {
                        resultHolder.addException(((XFValidationException) e.getCause()));
                    }
                    else if (cause instanceof ConcurrentModificationException) {
                        throw e;
                    }
                    else {
                        log.error("Uncontrolled exception while executing assertion " + XBRLFormulaProcessor.this.getName(), e);
                    }
                }
                catch (XBRLRuntimeException e) {
                    // For an interruption, an InterruptMode of "processor" (any case) lets the
                    // exception propagate and stop the run. Otherwise the container fires
                    // PROCESSOR_INTERRUPTED and only this assertion ends. Any other
                    // XBRLRuntimeException is logged and rethrown.
                    if (e instanceof XBRLInterruptedException) {
                        String interruptMode = XBRLFormulaProcessor.this.getContainer().getProperties()
                                .getProperty("http://www.reportingstandard.com/FormulaProcessor/InterruptMode");

                        if ("processor".equalsIgnoreCase(interruptMode)) {
                            throw e;
                        }

                        XBRLFormulaProcessor.this.dts.firePropertyChangeEvent("PROCESSOR_INTERRUPTED", true, false);
                    }
                    else {
                        log.error("Uncontrolled exception while executing assertion", e);
                        throw e;
                    }
                }
                catch (Exception e) {
                    log.error("Uncontrolled exception while executing assertion", e);
                }
                finally {
                    // Runs on every exit path, including the early return for interruption, so
                    // each assertion handed to the worker is counted once.
                    long elapsed = System.nanoTime() - startNanos;
                    informEnd(assertion, elapsed);
                    setUnderEvaluationResourceId(null);
                }
            }

        };
    }

    /**
     * @param message
     * @param detail
     */
    public void setBarMessage(String message, String detail) {
        // With no registered bar nothing happens. Otherwise the text joins the label, the executed
        // count, the total and the message, for example "Assertions ... (3/12) name", and reads
        // nExecutedAssertions without taking its lock.
        DTSLoadingBarInterface bar = getContainer().getRegisteredBar();
        if (bar != null) {
            bar.setMessage(assertions + " ... (" + nExecutedAssertions + "/" + totalAssertions + ") " + message, detail); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * @return the library list holding custom function implementations
     */
    public XBRLCustomFunctionsLibraryList getCustomFunctionsLibraryList() {
        // The list is appended to vCustomFunctionLibraries when it is created, so the
        // implementation check in compileResources and addCustomLibraries both include it.
        if (customFunctionsImplementationLibraryList == null) {
            customFunctionsImplementationLibraryList = new XBRLCustomFunctionsLibraryList();
            vCustomFunctionLibraries.add(customFunctionsImplementationLibraryList);
        }
        return customFunctionsImplementationLibraryList;
    }

    /**
     * @param a
     * @return all aspects that are envolved with a minimum of one fact
     */
    public Set<Aspect> getAspectsUniverse(Aspect a) {
        // Built once per instance under LCK_aspectsUniverse. If the XDT processor cannot be
        // created, both exceptions are swallowed and the empty set stays cached until the
        // instance-change listener discards it.
        synchronized (LCK_aspectsUniverse) {
            if (aspectsUniverse == null) {
                aspectsUniverse = new HashSet<>();
                XBRLInstance instance = getContainer().getUnderEvaluationInstance();
                try {
                    processFacts(instance, XDTProcessor.create(getContainer()));
                }
                catch (LicenseVerificationException e) {
                }
                catch (XBRLValidationException e) {
                }
            }
            return aspectsUniverse;
        }
    }

    private void processFacts(XBRLInstance instance, XDTProcessor xdtProcessor) {
        // Only item facts are examined. For an item whose concept is an XDT primary item, a
        // dimension of its hypercubes becomes an aspect when the fact's context carries it or when
        // the dimension has a default. For example, with D1 present in the context and D2 absent
        // and without a default, only D1 is added.
        for (Iterator<XBRLFact> it = GeneralIterable.asIterator(instance.getInstanceRootNode().iterator()).iterator(); it.hasNext();) {
            XBRLFact fact = it.next();
            if (fact instanceof XBRLFactItem) {
                XBRLFactItem factItem = (XBRLFactItem) fact;
                FContext fc = new FContext(factItem);
                XDTPrimaryItem primaryItem = xdtProcessor.getPrimaryItem(factItem.getNodeName());
                if (primaryItem != null) {
                    for (Iterator<QName> itq = GeneralIterable.asIterator(primaryItem.allDimensionsInAllHypercubes()).iterator(); itq.hasNext();) {
                        QName dimensionQName = itq.next();
                        XDTDimension dimension = xdtProcessor.getDimension(dimensionQName);
                        if (fc.getDimension(dimensionQName) != null || dimension.getDefault() != null) {
                            aspectsUniverse.add(new Aspect(dimensionQName));
                        }
                    }
                }
            }
        }
    }

    /**
     * @return the aspectsCache
     */
    public AspectsCache getAspectsCache() {
        // Lazy fallback for calls outside validate or evaluate, which otherwise install and drop
        // this cache themselves.
        synchronized (LCK_aspectsCache) {
            if (aspectsCache == null) {
                this.aspectsCache = new AspectsCache();
            }
            return aspectsCache;
        }
    }

    /**
     * @return the filterMemberCache
     */

    public FilterMemberCache getFilterMemberCache() {
        synchronized (LCK_filterMemberCache) {
            if (filterMemberCache == null) {
                filterMemberCache = new FilterMemberCache();
            }
            return filterMemberCache;
        }
    }

    /**
     * @return the explicitDimensionValueCache
     */

    public FactHasExplicitDimensionValueCache getFactHasExplicitDimensionValueCache() {
        synchronized (LCK_explicitDimensionValueCache) {
            if (explicitDimensionValueCache == null) {
                // Outside a run, the lazily created cache is bound to whatever instance the
                // container is evaluating at that moment.
                explicitDimensionValueCache = new FactHasExplicitDimensionValueCache(getContainer().getUnderEvaluationInstance());
            }
            return explicitDimensionValueCache;
        }
    }

    /**
     * @return true if xpath is strict
     */
    public boolean isStrictXPath() {
        return strictXPath;
    }

    /**
     * Inform assertion / consistency assertion evaluation ending
     * 
     * @param oAssertion
     * @param elapsedNanos
     */
    public void informEnd(EvaluableAssertion oAssertion, long elapsedNanos) {
        // Consistency assertions and all other assertions are counted separately, matching the two
        // counters reported by getStatus.
        synchronized (LCK_executionCounters) {
        if (oAssertion instanceof XBRLConsistencyAssertion) {
            nExecutedConsistencyAssertions++;
        }
        else {
            nExecutedAssertions++;
        }
        }

        // The key is the assertion label, so two assertions with the same label keep only the time
        // of the one that finished last.
        htAssertionsTime.put(oAssertion == null ? "(null)" : oAssertion.getLabel(), elapsedNanos); //$NON-NLS-1$

        synchronized (LCK_executionCounters) {
        // Only a new maximum is logged. At debug level the nanoseconds are split into fields:
        // 3,723,456,000,000 ns gives 3,723,456 ms, so millis is 456; dividing by 1000 gives 3,723
        // s, so seconds is 3; dividing by 60 gives 62 min, so minutes is 2 and hours is 1, logged
        // as 01:02:03.456.
        if (elapsedNanos > maxElapsedTime) {
            maxElapsedTime = elapsedNanos;
            if (log.isDebugEnabled()) {
                elapsedNanos =  (elapsedNanos / 1000000);
                int millis = (int) (elapsedNanos % 1000);
                elapsedNanos = elapsedNanos / 1000;
                int seconds = (int) (elapsedNanos % 60);
                elapsedNanos = elapsedNanos / 60;
                int minutes = (int) (elapsedNanos % 60);
                int hours = (int) (elapsedNanos / 60);
                log.debug("Max elapsed time: " + String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis));
            }
        }
        }
    }

    /**
     * Remove an instance from instance list in use
     * 
     * @param instance
     */

    public void removeInScopeInstance(XBRLInstance instance) {
        // LinkedList.remove(Object) drops only the first equal entry, so an instance added twice
        // stays in the list once.
        vInScopeInstances.remove(instance);
    }

    /**
     * Remove all active instances
     */
    private void removeAllInScopeInstances() {
        // Called by the listener when the under-evaluation instance becomes null.
        vInScopeInstances.clear();
    }

    /**
     * Add an instance from instance list in use
     * 
     * @param instance
     */
    public void addInScopeInstance(XBRLInstance instance) {
        vInScopeInstances.add(instance);
    }

    /**
     * Set under evaluation variable resource identifier
     * 
     * @param sVariableSet
     */
    public void setUnderEvaluationResourceId(String sVariableSet) {
        // A null id removes the thread's entry instead of storing null, so the ThreadLocal keeps
        // no value for threads that have finished an assertion.
        if (sVariableSet == null) {
            underEvaluationResourceId.remove();
        }
        else {
            underEvaluationResourceId.set(sVariableSet);
        }
    }

    /**
     * @return the underEvaluationResourceId
     */

    public String getUnderEvaluationResourceId() {
        return underEvaluationResourceId.get();
    }

    /**
     * Set under evaluation variable set
     * 
     * @param sVariableSet
     */
    public void setUnderEvaluationVariableSet(XBRLVariablesHolder sVariableSet) {
        // Same set-or-remove rule as the resource id; getUnderEvaluationVariableSet returns null
        // after removal.
        if (sVariableSet == null) {
            underEvaluationVariableSet.remove();
        }
        else {
            underEvaluationVariableSet.set(sVariableSet);
        }
    }

    /**
     * @return the underEvaluationVariableSet
     */

    public XBRLVariablesHolder getUnderEvaluationVariableSet() {
        return underEvaluationVariableSet.get();
    }

    /**
     * @param vFormulas
     * @param resultHolder
     * @param underEvaluation
     * @param byRefType
     */
    public void evaluateFormulaSet(Collection<XBRLFormula> vFormulas, final XBRLValidationReport resultHolder, final XBRLInstance underEvaluation, ExecutionTargetType byRefType) {
        // The output instance belongs to the evaluated instance's own container and is built
        // through banEvents with the InstanceAdd event name. If creation throws, the exception is
        // discarded.
        final DTSContainer dts = underEvaluation.getContainer();
        XBRLInstance formulaInstance = null;
        try {
            formulaInstance = dts.banEvents(new Callable<XBRLInstance>() {

                @Override
                public XBRLInstance call() {
                    return new XBRLInstance(dts);
                }
            }, "InstanceAdd");
        }
        catch (Exception e) {

        }
        // The output instance is attached to the report before any formula runs, so it is there
        // even if every formula fails.
        resultHolder.setFormulaInstance(formulaInstance);
        int nOfFormulas = vFormulas.size();
        String formulasString = Messages.getString("FORMULA_PROCESSOR.FORMULAS"); //$NON-NLS-1$

        // Copies into the output instance each taxonomy referenced by the evaluated instance that
        // the container can resolve by URI, so both instances reference the same taxonomies. URIs
        // the container does not know are skipped.
        for (Iterator<URI> it = underEvaluation.getInstanceRootNode().getXBRLDocuments(XBRLDocument.XBRLDocumentType.TAXONOMY); it.hasNext();) {
            URI uriTaxonomy = it.next();
            XBRLTaxonomy taxDTS = underEvaluation.getContainer().getTaxonomyByURI(uriTaxonomy);
            if (taxDTS != null) {
                formulaInstance.getInstanceRootNode().addXBRLDocument(taxDTS, null);
            }
        }

        // Linkbases go through addXBRLDocumentIfNotInDTS, so only those the output instance's DTS
        // does not already hold are added.
        for (Iterator<URI> it = underEvaluation.getInstanceRootNode().getXBRLDocuments(XBRLDocument.XBRLDocumentType.LINKBASE); it.hasNext();) {
            URI linkbaseURI = it.next();
            XBRLLinkbase linkbaseDTS = underEvaluation.getContainer().getLinkbaseByURI(linkbaseURI);
            formulaInstance.getInstanceRootNode().addXBRLDocumentIfNotInDTS(linkbaseDTS, null);
        }

        for (XBRLFormula oFormula : vFormulas) {
            String resourceId = XBRLResource.getResourceIdentifier(oFormula);
            // Excluded formulas are skipped before the stop check and the progress update, so they
            // do not count toward nExecutedFormulas.
            if (isExcluded(resourceId)) {
                continue;
            }
            // shouldStop is consulted once per formula, giving the container a point between
            // formulas at which it can end the loop.
            getContainer().shouldStop();
            DTSLoadingBarInterface bar = getContainer().getRegisteredBar();
            if (bar != null) {
                // The bar shows executed over total, for example "(3/10)" before the fourth
                // formula, followed by the resource id.
                bar.setMessage(formulasString + " ... (" + nExecutedFormulas + "/" + nOfFormulas + ") " + resourceId, null); //$NON-NLS-1$
            }

            // Thread-local variable set, resource id and the shared report are set for this
            // formula and cleared in finally, whatever the outcome.
            setUnderEvaluationVariableSet(oFormula);
            setUnderEvaluationResourceId(resourceId);
            setCurrentValidationReport(resultHolder);

            HasUncoveredAspectValueResolver previousUncoveredAspectValue = null;
            // Only formulas with implicit filtering install themselves as the uncovered-aspect
            // resolver. The previous resolver is saved here and put back in finally, so an outer
            // resolver survives nested evaluation.
            if (oFormula.isImplicitFilter()) {
                previousUncoveredAspectValue = setUnderEvaluationUncoveredAspectValue(oFormula);
            }

            try {
                // The execution target is set before evaluation. The formula reads facts from the
                // evaluated root node and writes its output into formulaInstance.
                oFormula.setExecutionTarget(byRefType);
                oFormula.evaluateFormula(underEvaluation.getInstanceRootNode(), formulaInstance, new XBRLEvaluationContext());
                // Incremented only when evaluateFormula returns normally, so failed formulas do
                // not advance the progress counter.
                nExecutedFormulas++;
            }
            catch (XFValidationException e) {
                resultHolder.addException(e);
            }
            catch (XBRLRuntimeException e) {

                // An interruption is logged and rethrown, ending the whole formula loop. A runtime
                // exception wrapping a validation exception is reported, and any other runtime
                // exception is only logged.
                if (e instanceof XBRLInterruptedException) {
                    log.error("Formula process interrupted. ", e);
                    throw e;
                }

                if (e.getCause() instanceof XBRLValidationException) {
                    resultHolder.addException((XBRLValidationException) e.getCause());
                }
                else {
                    log.error("XBRLRuntimeException that is not an XBRLValidationException detected. ", e);
                }
            }
            finally {
                if (oFormula.isImplicitFilter()) {
                    setUnderEvaluationUncoveredAspectValue(previousUncoveredAspectValue);
                }
                setUnderEvaluationVariableSet(null);
                // validationReport is cleared after each formula. validate publishes the report
                // again before the assertion phase.
                setCurrentValidationReport(null);
                setUnderEvaluationResourceId(null);
            }
        }
    }

    private XBRLValidationReport setCurrentValidationReport(XBRLValidationReport resultHolder) {
        // Swaps in the new report and returns the old one, so callers can restore it afterwards;
        // the field is shared by all threads.
        XBRLValidationReport previous = this.validationReport;
        this.validationReport = resultHolder;
        return previous;
    }

    /**
     * @return the oCurrentValidationReport
     */

    public XBRLValidationReport getValidationReport() {
        return validationReport;
    }

    @Override
    public DTSContainer getContainer() {
        return dts;
    }

    public enum FormulaResourceSG {
        /**
         * One constant per kind of formula resource. collectResourcesUsingXPath files nodes under
         * these keys in htLists, and compileResources drains them in its own fixed order, not in
         * declaration order.
         */
        FormulaFormula, VariableFunction, ConceptNameFilter, GeneralMeasuresFilter, SingleMeasureFilter, GeneralFilter, ConceptSubstitutionGroupFilter, ConceptPeriodTypeFilter, ConceptCustomAttributeFilter, ConceptBalanceFilter, ConceptDataTypeFilter, VariableEqualityDefinition, VariablePrecondition, VariableGeneralVariable, VariableParameter, VariableFactVariable, ExistenceAssertion, ValueAssertion, ConsistencyAssertion, PeriodFilter, PeriodStartFilter, PeriodEndFilter, PeriodInstantDurationFilter, PeriodInstantFilter, PeriodForeverFilter, EntityIdentifierFilter, EntitySpecificIdentifierFilter, EntitySpecificSchemeFilter, EntityRegexpSchemeFilter, EntityRegexpIdentifierFilter, DimensionExplicitDimension, DimensionTypedDimension, SegmentScenarioSegment, TupleParent, TupleAncestor, TupleLocation, TupleSigling, BooleanAnd, BooleanOr, ConceptRelation, SegmentScenarioScenario, MatchConcept, MatchLocation, MatchUnit, MatchEntityIdentifier, MatchPeriod, MatchSegment, MatchScenario, MatchNonXDTSegment, MatchNonXDTScenario, MatchDimension, ValueNil, ValuePrecision, AspectCover, CustomFunctionImplementation, Relative, Message, SEVExpression
    }

    /**
     * Compile and validate syntax resources to detect static formula errors.
     * 
     * @return validation-report with detected static errors
     */
    @Override
    public XBRLValidationReport compileResources() {

        // The DTS is scanned only when no subgroup list was filled beforehand through addNode.
        if (useXPathToExploreResources()) {
            collectResourcesUsingXPath();
        }

        // The report collects static errors from every phase; most are added by Fifo.repeat as
        // each resource is built.
        XBRLValidationReport result = new XBRLValidationReport(getContainer());

        // Custom function declarations are built before implementations, and both subgroups are
        // drained before the check below walks vCustomFunctionDeclarations.
        new Fifo() {
            void repeat(XBRLValidationReport resultHolder) {
                Loop creation = new Loop() {
                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLCustomFunction(XBRLFormulaProcessor.this, resource);
                    }

                };
                repeat(resultHolder, FormulaResourceSG.VariableFunction, creation);
            };
        }.repeat(result);
        new Fifo() {

            void repeat(XBRLValidationReport resultHolder) {
                repeat(resultHolder, FormulaResourceSG.CustomFunctionImplementation, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException, XPathException {
                        new XBRLCustomFunctionImplementation(XBRLFormulaProcessor.this, resource);
                    }
                });
            }
        }.repeat(result);

        // for each custom function declaration determine if it is
        // implemented

        for (XBRLCustomFunction cFn : vCustomFunctionDeclarations) {
            // For each declaration every library is searched. RS-style libraries expose
            // signatures, library lists are probed by name and arity, and other library types are
            // ignored.
            boolean bImplementationFound = false;
            for (FunctionLibrary flib : vCustomFunctionLibraries) {

                getContainer().shouldStop();

                if (flib instanceof XBRLRSCustomFunctionLibraryAbstract) {
                    // In the signature array, index 0 is the output type and index i is parameter
                    // i-1. For arity 2 it holds [output, p0, p1]. Type mismatches are only logged
                    // as warnings, and the declaration still counts as implemented.
                    SequenceType[] s = ((XBRLRSCustomFunctionLibraryAbstract) flib).getFunctionSignature(cFn.getFunctionName(), cFn.getArity());
                    if (s != null) {
                        bImplementationFound = true;
                        int ix = 0;
                        for (SequenceType sq : s) {
                            try {
                                if (ix == 0) {
                                    if (!sq.equals(cFn.getOutputType())) {
                                        log.warn("Custom function " + cFn.getFunctionName() + " XPathException parsing output\ndefined output value type is " + cFn.getOutput()
                                                + "\nfunction output type " + sq.toString() + "\nOutput type mismatch.");
                                    }
                                }
                                else {
                                    if (!sq.equals(cFn.getParameterType(ix - 1))) {
                                        log.warn("Custom function " + cFn.getFunctionName() + " XPathException parsing argument " + ix + "\ndefined parameter value type is "
                                                + cFn.getParameter(ix - 1) + "\nParameter type " + sq.toString() + "\nParameter type mismatch.");
                                    }
                                }
                            } catch (XFValidationException e) {
                                result.addException(e);
                            }
                            ix++;
                        }
                    }
                }
                else if (flib instanceof XBRLCustomFunctionsLibraryList) {
                    for (FunctionLibrary implFlib : ((XBRLCustomFunctionsLibraryList) flib).getLibraryList()) {
                        // 155 is the component kind code used to look up functions
                        if (implFlib.isAvailable(new SymbolicName(155, cFn.getFunctionName(), cFn.getArity()))) {
                            bImplementationFound = true;
                            break;
                        }
                    }
                }
            }

            // A missing implementation produces only a warning, not a report entry.
            if (!bImplementationFound) {
                log.warn("Custom function " + XMLTools.jClarkNoPrefix(cFn.getFunctionName().toJaxpQName()) + " declared in Formula linkbases but there is no implementation available in function libraries. If the function is not used in XPath expressions this would not be an error but just a warning.");
            }
        }

        // Simple filters are built in this fixed subgroup order, each constructor receiving the
        // processor. Exceptions are routed into the report by Fifo.repeat, and a failing resource
        // does not stop the others.
        new Fifo() {
            void repeat(XBRLValidationReport resultHolder) {
                repeat(resultHolder, FormulaResourceSG.ConceptNameFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLConceptNameFilter(XBRLFormulaProcessor.this, resource);
                    }

                });
                repeat(resultHolder, FormulaResourceSG.GeneralMeasuresFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLGeneralMeasuresFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.PeriodFilter, new Loop() {
                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLPeriodFilter(XBRLFormulaProcessor.this, resource);
                    }
                });

                repeat(resultHolder, FormulaResourceSG.SingleMeasureFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLSingleMeasureFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.GeneralFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLGeneralFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.EntityIdentifierFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLIdentifierFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.EntitySpecificSchemeFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLSpecificSchemeFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.EntityRegexpSchemeFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLRegExpSchemeFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.EntitySpecificIdentifierFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLSpecificIdentifierFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.EntityRegexpIdentifierFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLRegExpIdentifierFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.DimensionExplicitDimension, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLExplicitDimensionFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.DimensionTypedDimension, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLTypedDimensionFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.PeriodStartFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLPeriodStartFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.PeriodEndFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLPeriodEndFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.PeriodForeverFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLPeriodForeverFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.PeriodInstantFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLPeriodInstantFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.PeriodInstantDurationFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLPeriodInstantDurationFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.SegmentScenarioScenario, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLScenarioFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.SegmentScenarioSegment, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLSegmentFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.TupleParent, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLParentFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.TupleAncestor, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLAncestorFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.TupleSigling, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLSiblingFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.TupleLocation, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLLocationFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.ConceptSubstitutionGroupFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLConceptSubstitutionGroupFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.ConceptPeriodTypeFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLConceptPeriodTypeFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.ConceptBalanceFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLConceptBalanceFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.ConceptCustomAttributeFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLConceptCustomAttributeFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.ConceptDataTypeFilter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLConceptDataTypeFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.ConceptRelation, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLConceptRelationFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.MatchConcept, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLMatchConceptFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.MatchLocation, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLMatchLocationFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.MatchUnit, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLMatchUnitFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.MatchEntityIdentifier, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLMatchEntityIdentifierFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.MatchPeriod, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLMatchPeriodFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.MatchScenario, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLMatchScenarioFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.MatchSegment, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLMatchSegmentFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.MatchNonXDTSegment, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLMatchNonXDTSegmentFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.MatchNonXDTScenario, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLMatchNonXDTScenarioFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.MatchDimension, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLMatchDimensionFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.ValueNil, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLValueNilFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.ValuePrecision, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLValuePrecisionFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.Relative, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLRelativeFilter(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.AspectCover, new Loop() {
                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLAspectCoverFilter(XBRLFormulaProcessor.this, resource);
                    }
                });

            };
        }.repeat(result);

        // shouldStop is consulted between the simple filters and the boolean filters.
        getContainer().shouldStop();

        // Boolean or and and filters are kept in this list so they can be compiled in passes after
        // every simple filter exists.
        final List<XBRLLogicalOpFilter> vLogicalFiltersF = new LinkedList<XBRLLogicalOpFilter>();

        new Fifo() {
            void repeat(XBRLValidationReport resultHolder) {
                repeat(resultHolder, FormulaResourceSG.BooleanOr, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        vLogicalFiltersF.add(new XBRLOrFilter(XBRLFormulaProcessor.this, resource));
                    }

                });

                repeat(resultHolder, FormulaResourceSG.BooleanAnd, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        vLogicalFiltersF.add(new XBRLAndFilter(XBRLFormulaProcessor.this, resource));
                    }

                });

            };
        }.repeat(result);

        boolean bAllFiltersCompiled;
        // Passes repeat while any uncompiled filter's compileFilter returns false; filters already
        // compiled are skipped in later passes. An exception is reported and leaves the pass
        // result unchanged.
        do {
            bAllFiltersCompiled = true;
            for (XBRLLogicalOpFilter filter : vLogicalFiltersF) {
                getContainer().shouldStop();
                if (!filter.isCompiled()) {
                    try {
                        bAllFiltersCompiled &= filter.compileFilter();
                    }
                    catch (XFValidationException e) {
                        result.addException(e);
                    }
                }
            }
        } while (!bAllFiltersCompiled);

        new Fifo() {
            void repeat(XBRLValidationReport resultHolder) {
                // Variables are built in this order: equality definitions, preconditions, general
                // variables, parameters, the parameter cycle check, and fact variables last.
                repeat(resultHolder, FormulaResourceSG.VariableEqualityDefinition, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLVariableEqualityDefinition(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.VariablePrecondition, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLVariablePrecondition(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.VariableGeneralVariable, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        new XBRLVariableGeneral(XBRLFormulaProcessor.this, resource);
                    }

                });

                repeat(resultHolder, FormulaResourceSG.VariableParameter, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        // A ClassCastException from a parameter constructor is swallowed, so that
                        // resource is skipped without a report entry.
                        try {
                            new XBRLVariableParameter(XBRLFormulaProcessor.this, resource);
                        }
                        catch (ClassCastException e) {
                        }
                    }

                });

                // The cycle check runs after all parameters are registered. Each walk starts with
                // the parameter's own name in the path set, so a parameter that requires itself
                // fails at once.
                synchronized (LCK_htVariableParameters) {
                    for (XBRLVariableParameter p : htVariableParameters.values()) {
                        HashSet<QName> u = new HashSet<QName>();
                        u.add(p.getParameterName());
                        try {
                            recurseCheckVariableCycles(u, p);
                        }
                        catch (XFValidationException e) {
                            resultHolder.addException(e);
                        }
                    }
                }

                repeat(resultHolder, FormulaResourceSG.VariableFactVariable, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        // A ClassCastException is swallowed here as well, so a resource that
                        // cannot be built as a fact variable leaves no trace in the report.
                        try {
                            new XBRLVariableFact(XBRLFormulaProcessor.this, resource);
                        }
                        catch (ClassCastException e) {
                        }
                    }

                });

            };
        }.repeat(result);

        new Fifo() {
            void repeat(XBRLValidationReport resultHolder) {
                repeat(resultHolder, FormulaResourceSG.FormulaFormula, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        // Each formula is checked statically with itself as the thread-local
                        // variable set, removed in finally even on failure. A failing formula is
                        // queued for removal, and the exception is rethrown so Fifo.repeat reports
                        // it.
                        XBRLFormula oFormula = new XBRLFormula(XBRLFormulaProcessor.this, resource);
                        try {
                            underEvaluationVariableSet.set(oFormula);
                            try {
                                oFormula.staticCheck();
                            }
                            finally {
                                underEvaluationVariableSet.remove();
                            }
                        }
                        catch (XFValidationException e) {
                            XBRLFormulaProcessor.this.removeFormula(oFormula);
                            throw e;
                        }
                    }

                });
            };
        }.repeat(result);

        // fill in assertions

        new Fifo() {
            void repeat(XBRLValidationReport resultHolder) {
                repeat(resultHolder, FormulaResourceSG.ValueAssertion, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        // Value assertions, existence assertions and consistency assertions follow
                        // the same pattern: build, run staticCheck, and on failure queue for
                        // removal and rethrow so Fifo.repeat reports the error.
                        XBRLAssertion oAssertion = new XBRLValueAssertion(XBRLFormulaProcessor.this, resource);
                        try {
                            oAssertion.staticCheck();
                        }
                        catch (XFValidationException e) {
                            XBRLFormulaProcessor.this.removeAssertion(oAssertion);
                            throw e;
                        }
                    }

                });

                repeat(resultHolder, FormulaResourceSG.ExistenceAssertion, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        XBRLAssertion oAssertion = new XBRLExistenceAssertion(XBRLFormulaProcessor.this, resource);
                        try {
                            oAssertion.staticCheck();
                        }
                        catch (XFValidationException e) {
                            XBRLFormulaProcessor.this.removeAssertion(oAssertion);
                            throw e;
                        }
                    }

                });

                repeat(resultHolder, FormulaResourceSG.ConsistencyAssertion, new Loop() {

                    @Override
                    public void loop(XBRLResource resource) throws XFValidationException {
                        XBRLConsistencyAssertion oConsistencyAssertion = new XBRLConsistencyAssertion(XBRLFormulaProcessor.this, resource);
                        try {
                            oConsistencyAssertion.staticCheck();
                        }
                        catch (XFValidationException oException) {
                            XBRLFormulaProcessor.this.removeConsistencyAssertion(oConsistencyAssertion);
                            throw oException;
                        }
                    }

                });

            };
        }.repeat(result);

        // Message and severity-expression resources are built only when EnableMessageExtensions
        // parses as true; otherwise their lists are left for the clear below.
        if (Boolean.parseBoolean(getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/EnableMessageExtensions"))) {
            new Fifo() {

                void repeat(XBRLValidationReport resultHolder) {
                    repeat(resultHolder, FormulaResourceSG.Message, new Loop() {

                        @Override
                        public void loop(XBRLResource resource) throws XFValidationException {
                            new XBRLResultMessage(XBRLFormulaProcessor.this, resource);
                        }

                    });

                    repeat(resultHolder, FormulaResourceSG.SEVExpression, new Loop() {

                        @Override
                        public void loop(XBRLResource resource) throws XFValidationException {
                            new XBRLAssertionSeverityExpression(XBRLFormulaProcessor.this, resource);
                        }
                    });
                };
            }.repeat(result);
        }

        // Discards any subgroup list not drained above, such as Message and SEVExpression when
        // extensions are off. This leaves htLists empty, so the next compileResources call scans
        // again.
        htLists.clear();

        // Deferred removals are applied only now, after all resources have been built, and the
        // removal queues are emptied.
        vFormulas.removeAll(vToRemoveFormulas);
        vToRemoveFormulas.clear();

        vAssertions.removeAll(vToRemoveAssertions);
        vToRemoveAssertions.clear();

        vConsistencyAssertions.removeAll(vToRemoveConsistencyAssertions);
        vToRemoveConsistencyAssertions.clear();

        getContainer().shouldStop();

        return result;
    }

    private void collectResourcesUsingXPath() {

        // Element names already logged as unrelated, so each unknown resource type is logged only
        // once per scan.
        HashSet<QName> reported_resource_types = new HashSet<QName>();

        DTSContainer container = getContainer();

        for (Iterator<XBRLResource> it = container.getResources(); it.hasNext();) {
            container.shouldStop();

            XBRLResource res = it.next();
            XdmNode d = res.getDocument();

            // Dead resources are skipped entirely.
            if (res instanceof XBRLResource && !res.isDead()) {

                // The branch chain below skips label and reference resources first. Each later
                // branch checks that the taxonomy for a namespace is loaded before evaluating its
                // schema-element XPath; because && short-circuits, the XPath runs only when that
                // schema is in the DTS. The first matching branch decides the subgroup.
                XPathOnXMLFragment xp = res.getXPath();

                if (LabelLinkbase.lbResource.equals(res.getNodeName()) || ReferenceLinkbase.lbResource.equals(res.getNodeName())) {
                    /*
                     * do not process non formula artifacts
                     */
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/label") && xp.evaluateBoolean("self::schema-element(_rs__label:label)")) {
                    /*
                     * standard labels
                     */
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/reference") && xp.evaluateBoolean("self::schema-element(_rs__reference:reference)")) {
                    /*
                     * Ignore references
                     */
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/formula") && xp.evaluateBoolean("self::schema-element(_rs__formula:formula)")) {
                    // The node underlying the resource's document is stored; Fifo.repeat later
                    // turns it back into a resource through cacheResource.
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.FormulaFormula);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/variable") && xp.evaluateBoolean("self::schema-element(_rs__variable:function)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.VariableFunction);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/variable") && xp.evaluateBoolean("self::schema-element(_rs__variable:factVariable)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.VariableFactVariable);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/variable") && xp.evaluateBoolean("self::schema-element(_rs__variable:generalVariable)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.VariableGeneralVariable);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/variable") && xp.evaluateBoolean("self::schema-element(_rs__variable:parameter)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.VariableParameter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/variable") && xp.evaluateBoolean("self::schema-element(_rs__variable:precondition)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.VariablePrecondition);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/variable") && xp.evaluateBoolean("self::schema-element(_rs__variable:equalityDefinition)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.VariableEqualityDefinition);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/concept") && xp.evaluateBoolean("self::schema-element(_rs__cf:conceptName)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.ConceptNameFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/concept") && xp.evaluateBoolean("self::schema-element(_rs__cf:conceptSubstitutionGroup)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.ConceptSubstitutionGroupFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/concept") && xp.evaluateBoolean("self::schema-element(_rs__cf:conceptPeriodType)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.ConceptPeriodTypeFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/concept") && xp.evaluateBoolean("self::schema-element(_rs__cf:conceptBalance)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.ConceptBalanceFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/concept") && xp.evaluateBoolean("self::schema-element(_rs__cf:conceptCustomAttribute)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.ConceptCustomAttributeFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/concept") && xp.evaluateBoolean("self::schema-element(_rs__cf:conceptDataType)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.ConceptDataTypeFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/unit") && xp.evaluateBoolean("self::schema-element(_rs__uf:singleMeasure)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.SingleMeasureFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/unit") && xp.evaluateBoolean("self::schema-element(_rs__uf:generalMeasures)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.GeneralMeasuresFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/general") && xp.evaluateBoolean("self::schema-element(_rs__gf:general)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.GeneralFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/period") && xp.evaluateBoolean("self::schema-element(_rs__pf:period)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.PeriodFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/period") && xp.evaluateBoolean("self::schema-element(_rs__pf:periodStart)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.PeriodStartFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/period") && xp.evaluateBoolean("self::schema-element(_rs__pf:periodEnd)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.PeriodEndFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/period") && xp.evaluateBoolean("self::schema-element(_rs__pf:instantDuration)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.PeriodInstantDurationFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/period") && xp.evaluateBoolean("self::schema-element(_rs__pf:periodInstant)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.PeriodInstantFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/period") && xp.evaluateBoolean("self::schema-element(_rs__pf:forever)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.PeriodForeverFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/entity") && xp.evaluateBoolean("self::schema-element(_rs__ef:identifier)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.EntityIdentifierFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/entity") && xp.evaluateBoolean("self::schema-element(_rs__ef:specificIdentifier)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.EntitySpecificIdentifierFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/entity") && xp.evaluateBoolean("self::schema-element(_rs__ef:regexpScheme)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.EntityRegexpSchemeFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/entity") && xp.evaluateBoolean("self::schema-element(_rs__ef:regexpIdentifier)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.EntityRegexpIdentifierFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/entity") && xp.evaluateBoolean("self::schema-element(_rs__ef:specificScheme)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.EntitySpecificSchemeFilter);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/dimension") && xp.evaluateBoolean("self::schema-element(_rs__df:explicitDimension)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.DimensionExplicitDimension);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/dimension") && xp.evaluateBoolean("self::schema-element(_rs__df:typedDimension)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.DimensionTypedDimension);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/segment-scenario") && xp.evaluateBoolean("self::schema-element(_rs__ssf:segment)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.SegmentScenarioSegment);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/segment-scenario") && xp.evaluateBoolean("self::schema-element(_rs__ssf:scenario)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.SegmentScenarioScenario);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/assertion/value") && xp.evaluateBoolean("self::schema-element(_rs__va:valueAssertion)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.ValueAssertion);
                }

                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/assertion/consistency") && xp.evaluateBoolean("self::schema-element(_rs__ca:consistencyAssertion)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.ConsistencyAssertion);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/assertion/existence") && xp.evaluateBoolean("self::schema-element(_rs__ea:existenceAssertion)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.ExistenceAssertion);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/tuple") && xp.evaluateBoolean("self::schema-element(_rs__tf:parentFilter)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.TupleParent);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/tuple") && xp.evaluateBoolean("self::schema-element(_rs__tf:ancestorFilter)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.TupleAncestor);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/tuple") && xp.evaluateBoolean("self::schema-element(_rs__tf:locationFilter)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.TupleLocation);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/tuple") && xp.evaluateBoolean("self::schema-element(_rs__tf:siblingFilter)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.TupleSigling);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/boolean") && xp.evaluateBoolean("self::schema-element(_rs__bf:andFilter)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.BooleanAnd);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/boolean") && xp.evaluateBoolean("self::schema-element(_rs__bf:orFilter)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.BooleanOr);
                }
                else if (container.isTaxonomyLoadedByNamespace("http://xbrl.org/2010/filter/concept-relation") && xp.evaluateBoolean("self::schema-element(_rs__crf:conceptRelation)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.ConceptRelation);
                }

                else if (getContainer().isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/match") && xp.evaluateBoolean("self::schema-element(_rs__mf:matchConcept)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.MatchConcept);
                }
                else if (getContainer().isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/match") && xp.evaluateBoolean("self::schema-element(_rs__mf:matchLocation)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.MatchLocation);
                }
                else if (getContainer().isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/match") && xp.evaluateBoolean("self::schema-element(_rs__mf:matchUnit)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.MatchUnit);
                }
                else if (getContainer().isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/match") && xp.evaluateBoolean("self::schema-element(_rs__mf:matchEntityIdentifier)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.MatchEntityIdentifier);
                }
                else if (getContainer().isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/match") && xp.evaluateBoolean("self::schema-element(_rs__mf:matchPeriod)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.MatchPeriod);
                }
                else if (getContainer().isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/match") && xp.evaluateBoolean("self::schema-element(_rs__mf:matchSegment)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.MatchSegment);
                }
                else if (getContainer().isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/match") && xp.evaluateBoolean("self::schema-element(_rs__mf:matchScenario)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.MatchScenario);
                }
                else if (getContainer().isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/match") && xp.evaluateBoolean("self::schema-element(_rs__mf:matchNonXDTSegment)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.MatchNonXDTSegment);
                }
                else if (getContainer().isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/match") && xp.evaluateBoolean("self::schema-element(_rs__mf:matchNonXDTScenario)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.MatchNonXDTScenario);
                }
                else if (getContainer().isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/match") && xp.evaluateBoolean("self::schema-element(_rs__mf:matchDimension)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.MatchDimension);
                }
                else if (getContainer().isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/relative") && xp.evaluateBoolean("self::schema-element(_rs__rf:relativeFilter)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.Relative);
                }
                else if (getContainer().isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/value") && xp.evaluateBoolean("self::schema-element(_rs__vf:nil)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.ValueNil);
                }
                else if (getContainer().isTaxonomyLoadedByNamespace("http://xbrl.org/2008/filter/value") && xp.evaluateBoolean("self::schema-element(_rs__vf:precision)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.ValuePrecision);
                }
                else if (getContainer().isTaxonomyLoadedByNamespace("http://xbrl.org/2010/filter/aspect-cover") && xp.evaluateBoolean("self::schema-element(_rs__acf:aspectCover)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.AspectCover);
                }
                else if (getContainer().isTaxonomyLoadedByNamespace("http://xbrl.org/2010/message") && xp.evaluateBoolean("self::schema-element(_rs__msg:message)")) {
                    // Message resources are collected only when extensions are enabled. Otherwise
                    // each one produces a warning and is not compiled.
                    if (Boolean.parseBoolean(res.getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/EnableMessageExtensions"))) {
                        addNode(d.getUnderlyingNode(), FormulaResourceSG.Message);
                    }
                    else {
                        log.warn(
                                "The taxonomy contains custom messages, but handling of custom messages is disabled. In order to enable this feature make sure the processor property http://www.reportingstandard.com/FormulaProcessor/EnableMessageExtensions is not explicitly set to 'false' (the default value is 'true').");
                    }
                }
                else if (getContainer().isTaxonomyLoadedByNamespace("http://xbrl.org/2010/custom-function") && xp.evaluateBoolean("self::schema-element(_rs__cfi:implementation)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.CustomFunctionImplementation);
                }
                else if (getContainer().isTaxonomyLoadedByNamespace("http://xbrl.org/2022/assertion-severity") && xp.evaluateBoolean("self::schema-element(_rs__sev:expression)")) {
                    addNode(d.getUnderlyingNode(), FormulaResourceSG.SEVExpression);
                }
                else {
                    // Resources matching no branch are logged at debug level, once per element
                    // name.
                    if (!reported_resource_types.contains(res.getNodeName())) {
                        log.debug("Resource not related with the formula processor: " + res.getNodeName().toString());
                        reported_resource_types.add(res.getNodeName());
                    }
                }
            }
        }
    }

    /**
     * Add a resource in its subgroup gathered list.
     * 
     * @param node
     *            Formula resource
     * @param subgroup
     *            Formula resource subgroup
     */
    public void addNode(NodeInfo node, FormulaResourceSG subgroup) {
        // A list is created for a subgroup on first use, and nodes keep the order in which they
        // were added, which is the order Fifo.repeat builds them.
        LinkedList<NodeInfo> list = htLists.get(subgroup);
        if (list == null) {
            list = new LinkedList<NodeInfo>();
            htLists.put(subgroup, list);
        }
        list.add(node);
    }

    /**
     * Fifo class represents a repeat round robin for a resource subgroup
     */
    private abstract class Fifo {

        /**
         * @param resultHolder
         */
        abstract void repeat(XBRLValidationReport resultHolder);

        /**
         * @param result
         * @param sg
         * @param cb
         */
        void repeat(XBRLValidationReport result, FormulaResourceSG sg, Loop cb) {
            // Drains the subgroup's list front to back, building one resource per node with the
            // given callback, then removes the subgroup key. A subgroup with no list does nothing.
            LinkedList<NodeInfo> lista = htLists.get(sg);

            if (lista == null) {
                return;
            }

            DTSContainer container = getContainer();

            /*
             * repeat while not empty the list
             */
            while (!lista.isEmpty()) {
                // shouldStop is consulted before each resource, so a long subgroup can be stopped
                // midway.
                container.shouldStop();

                // removeFirst keeps first-in, first-out order, and cacheResource wraps the raw
                // node as a container resource before the callback sees it.
                XBRLResource res = container.cacheResource(null, lista.removeFirst(), null);

                if (log.isTraceEnabled()) {
                    log.trace("Processing resource " + res.getLabel());
                }

                try {
                    cb.loop(res);
                }
                catch (XFValidationException e) {
                    // A validation exception is reported unless IgnoreXPathExceptions parses as
                    // true. A raw XPathException is always wrapped and reported.
                    if (!Boolean.parseBoolean(container.getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/IgnoreXPathExceptions"))) {
                        result.addException(e);
                    }
                }
                catch (XPathException e) {
                    // 530: XPath expression error code
                    result.addException(new XBRLValidationException(530, e));
                }
            }

            // Removing the key after draining makes useXPathToExploreResources true again once
            // every subgroup has been consumed.
            htLists.remove(sg);
        }
    }

    /**
     * Callback that builds one object from one resource; its exceptions are caught and reported by
     * Fifo.repeat.
     */
    interface Loop {
        /**
         * @param res
         * @throws XFValidationException
         */
        void loop(XBRLResource res) throws XFValidationException, XPathException;
    }

    /**
     * @return the vFormulas
     */
    public Collection<XBRLFormula> getFormulas() {
        // Returns the live list, not a copy, so changes made by callers also change what later
        // runs evaluate.
        return vFormulas;
    }

    /**
     * @return the vAssertions
     */
    public Collection<XBRLAssertion> getAssertions() {
        return vAssertions;
    }

    /**
     * @return the vConsistencyAssertions
     */
    public Collection<XBRLConsistencyAssertion> getConsistencyAssertions() {
        return vConsistencyAssertions;
    }

    private void recurseCheckVariableCycles(Set<QName> u, XBRLVariableParameter p) throws XFValidationException {
        // Depth-first walk over required variables with u as the current path. A name already on
        // the path means a cycle. Names are removed again after their branch returns, so shared
        // dependencies are not cycles. For example, p1 requiring p2 and p2 requiring p1 fails on
        // reaching p1, while p1 requiring p2 and p3, which both require p4, passes.
        for (QName s : p.getVariablesRequired(null)) {
            if (u.contains(s)) {
                throw new XFxbrlveParameterCyclicDependencies();
            }
            u.add(s);
            synchronized (LCK_htVariableParameters) {
                XBRLVariableParameter dep = htVariableParameters.get(s);
                if (dep != null) {
                    recurseCheckVariableCycles(u, dep);
                }
            }
            u.remove(s);
        }

    }

    /**
     * @param oVariable
     * @throws XFxbrlveParameterNameClash
     * 
     */
    public void addVariableParameter(XBRLVariableParameter oVariable) throws XFxbrlveParameterNameClash {
        // Parameter names must be unique across the DTS. A duplicate throws and the first
        // registered parameter is kept.
        QName variableId = oVariable.getParameterName();

        if (log.isTraceEnabled()) {
            log.trace("Parameter name is " + variableId);
        }

        synchronized (LCK_htVariableParameters) {
            if (htVariableParameters.containsKey(variableId)) {
                throw new XFxbrlveParameterNameClash(oVariable);
            }
            else {
                htVariableParameters.put(variableId, oVariable);
            }
        }
    }

    /**
     * @param oLibrary
     */
    public void addCustomFunctionLibrary(XBRLRSCustomFunctionLibrary oLibrary) {
        // The library gets its processor reference before it becomes visible in
        // vCustomFunctionLibraries.
        oLibrary.setFormulaProcessor(this);
        vCustomFunctionLibraries.add(oLibrary);
    }

    /**
     * @param oFormula
     */
    public void addFormula(XBRLFormula oFormula) {
        vFormulas.add(oFormula);
    }

    /**
     * @param r
     * @param xpc
     */
    public static void declareNamespaces(final XBRLResource r, XPathCompiler xpc) {

        // For each namespace node on the resource document, the prefix comes from r.getPrefix for
        // that URI and is added to the compiler's resolver, but only when the resolver is an
        // XBRLNamespaceContext.
        for (XdmSequenceIterator it = r.getDocument().axisIterator(Axis.NAMESPACE); it.hasNext();) {
            String uri = ((XdmNode) it.next()).getUnderlyingNode().getStringValue();
            String prefix = r.getPrefix(uri);
            StaticContext s = xpc.getUnderlyingStaticContext();
            NamespaceResolver resolver = s.getNamespaceResolver();
            if (resolver instanceof XBRLNamespaceContext) {
                ((XBRLNamespaceContext) resolver).addNamespace(prefix, uri);
            }
        }
    }

    /**
     * @param resolver
     *            namespace resolver for the compiled expressions
     * 
     * @param f
     * 
     * @return Compiler
     */
    public XPathCompiler getFPXPathCompiler(NamespaceResolver resolver, XMLFragment f, boolean sharedConfiguration) {
        // Without a shared configuration, a new processor is made that shares the container's name
        // pool and document number allocator, so names and documents stay compatible with the
        // container's trees. With a shared configuration, the container's fast configuration is
        // used.
        Processor processor = null;
        if (!sharedConfiguration) {
            processor = XMLTools.newProcessor(false);
            processor.getUnderlyingConfiguration().setNamePool(getContainer().getConfiguration().getUnderlyingConfiguration().getNamePool());
            processor.getUnderlyingConfiguration().setDocumentNumberAllocator(getContainer().getConfiguration().getUnderlyingConfiguration().getDocumentNumberAllocator());
        }
        else {
            processor = getContainer().getFastConfiguration();
        }

        XPathCompiler result = processor.newXPathCompiler();

        StaticContext s = result.getUnderlyingStaticContext();
        if (s instanceof IndependentContext) {

            IndependentContext sStaticContext = (IndependentContext) s;
            sStaticContext.setNamespaceResolver(resolver);
            // The cast requires the container configuration to be a Saxon EnterpriseConfiguration.
            // Every target namespace of its super schema becomes an imported schema namespace,
            // which the schema-element tests depend on.
            sStaticContext.setImportedSchemaNamespaces(((EnterpriseConfiguration) (getContainer().getConfiguration().getUnderlyingConfiguration())).getSuperSchema().getTargetNamespaces());
            // Libraries are added in this order. Each add method checks the context's list before
            // appending, so configuring a context twice adds nothing new.
            addXFILibrary(sStaticContext);
            addRSLibrary(sStaticContext);
            addXFFLibrary(sStaticContext);
            addXFMLibrary(sStaticContext);
            addCustomLibraries(sStaticContext);
        }

        // A relative document base URI is replaced by the container document URI when the
        // fragment's parent is an XBRLDocument; otherwise the relative base is kept.
        URI base = f.getDocument().getBaseURI();
        if (!base.isAbsolute()) {
            if (f.getParentDocument() instanceof XBRLDocument) {
                base = f.getContainerDocumentURI();
            }
        }
        result.setBaseURI(base);

        return result;

    }

    /**
     * @param vVariableNames
     */
    public void collectVariables(Collection<QName> vVariableNames) {
        // Names are appended in registration order under the parameter lock; the target collection
        // is not cleared first.
        synchronized (LCK_htVariableParameters) {
            for (QName k : htVariableParameters.keySet()) {
                vVariableNames.add(k);
            }
        }
    }

    /**
     * @return getParametersForBinding
     */
    public List<XBRLVariableResourceUse> getParametersForBinding() {
        // Returns a new list holding one use per parameter, in registration order, so callers can
        // iterate it without holding the lock.
        List<XBRLVariableResourceUse> result = new LinkedList<>();

        synchronized (LCK_htVariableParameters) {
            for (Map.Entry<QName, XBRLVariableParameter> r : htVariableParameters.entrySet()) {
                XBRLVariableResourceUse rVariableReference = new XBRLVariableResourceUse(r.getKey(), r.getValue(), null);
                result.add(rVariableReference);
            }
        }

        return result;
    }

    /**
     * @param parameterScoped
     *            - QName
     * @return the parameter by binding Name
     */
    public XBRLVariableResourceUse getParameterForBinding(QName parameterScoped) {
        synchronized (LCK_htVariableParameters) {
            // When no parameter has that name, the returned use carries null as its parameter.
            XBRLVariableResourceUse result = new XBRLVariableResourceUse(parameterScoped, htVariableParameters.get(parameterScoped), null);
            return result;
        }
    }

    /**
     * @param pResolver
     */
    public void setParametersResolver(XBRLFormulaParametersResolver pResolver) {
        this.pResolver = pResolver;
    }

    /**
     * @return the parameters resolver, a default one if none was set
     */
    public XBRLFormulaParametersResolver getParameterResolver() {
        // A default resolver is created on first request when none was set.
        if (pResolver == null) {
            pResolver = new HasNothingParamemetersResolver();
        }
        return pResolver;
    }

    /**
     * @param vVariableFactVariable
     */
    public void removeFormula(XBRLFormula vVariableFactVariable) {
        // Only queues the formula; vFormulas is trimmed at the end of compileResources.
        vToRemoveFormulas.add(vVariableFactVariable);
    }

    /**
     * @param oAssertion
     */
    private void removeAssertion(XBRLAssertion oAssertion) {
        vToRemoveAssertions.add(oAssertion);
    }

    /**
     * @param consistencyAssertion
     */
    private void removeConsistencyAssertion(XBRLConsistencyAssertion consistencyAssertion) {
        vToRemoveConsistencyAssertions.add(consistencyAssertion);
    }

    @Override
    public String getDescription() {
        return getDescriptionStatic();
    }

    @Override
    public String getName() {
        return PROCESSORNAME;
    }

    /**
     * @return description for this processor
     */
    public static String getDescriptionStatic() {
        return Messages.getString("FORMULAPROCESSORNAMEONGUIS_TOOLTIP"); //$NON-NLS-1$ 
    }

    /**
     * @param ass
     */
    public void addAssertion(XBRLAssertion ass) {
        vAssertions.add(ass);
    }

    /**
     * @param xbrlCustomFunction
     */
    public void addCustomFunctionDeclaration(XBRLCustomFunction xbrlCustomFunction) {
        vCustomFunctionDeclarations.add(xbrlCustomFunction);
    }

    /**
     * @param ass
     */
    public void addConsistencyAssertion(XBRLConsistencyAssertion ass) {
        vConsistencyAssertions.add(ass);
    }

    /**
     * @param c1
     * @param c2
     * @param oUnderEvaluationModelType
     * @param formulaTarget
     * @return tru if the two facts match on all required aspects
     */
    public boolean matcheable(XBRLFact c1, XBRLFact c2, XBRLVariablesHolder.ModelType oUnderEvaluationModelType, XMLFragment formulaTarget) {
        // Compares the aspects in this order: concept, entity, period and unit. Depending on the
        // model type, it then compares either the complete segment and scenario or the non-XDT
        // segment and scenario plus the dimensions. It returns false at the first aspect that
        // differs.
        getContainer().shouldStop();

        if (log.isTraceEnabled()) {
            log.trace("Evaluating if two facts are aspect-matched");
        }

        if (log.isTraceEnabled()) {
            log.trace("Evaluating concept aspect");
        }

        if (!XFConceptAspectTest.getInstance().equivalentValues(c1, c2)) {
            if (log.isTraceEnabled()) {
                log.trace("Facts do not match for the concept test");
            }
            return false;
        }

        if (log.isTraceEnabled()) {
            log.trace("Evaluating entity aspect");
        }

        if (!XFEntityAspectTest.getInstance().equivalentValues(c1, c2)) {
            if (log.isTraceEnabled()) {
                log.trace("Facts do not match for the entity test");
            }
            return false;
        }

        if (log.isTraceEnabled()) {
            log.trace("Evaluating period aspect");
        }

        if (!XFPeriodAspectTest.getInstance().equivalentValues(c1, c2)) {
            if (log.isTraceEnabled()) {
                log.trace("Facts do not match for the period test");
            }
            return false;
        }

        if (log.isTraceEnabled()) {
            log.trace("Evaluating unit aspect");
        }

        if (!XFUnitAspectTest.getInstance().equivalentValues(c1, c2)) {
            if (log.isTraceEnabled()) {
                log.trace("Facts do not match for the unit test");
            }
            return false;
        }

        // The non-dimensional model compares complete segment and scenario content. The
        // dimensional branch compares only the non-XDT parts and leaves dimensions to the
        // controller.
        if (oUnderEvaluationModelType == XBRLVariablesHolder.ModelType.MODEL_NON_DIMENSIONAL) {
            if (log.isTraceEnabled()) {
                log.trace("Evaluating complete segment aspect");
            }

            if (!XFCompleteSegmentAspectTest.getInstance().equivalentValues(c1, c2)) {
                if (log.isTraceEnabled()) {
                    log.trace("Facts do not pass the Complete Segment aspect test");
                }
                return false;
            }

            if (log.isTraceEnabled()) {
                log.trace("Evaluating complete scenario aspect");
            }

            if (!XFCompleteScenarioAspectTest.getInstance().equivalentValues(c1, c2)) {
                if (log.isTraceEnabled()) {
                    log.trace("Facts do not pass the Complete Scenario aspect test");
                }
                return false;
            }
        }
        else {

            if (log.isTraceEnabled()) {
                log.trace("Evaluating non dimensional segment XML nodes aspect");
            }

            if (!XFNonXDTSegmentAspectTest.getInstance().equivalentValues(c1, c2)) {
                if (log.isTraceEnabled()) {
                    log.trace("Facts do not pass the non xdt segment aspect test");
                }
                return false;
            }

            if (log.isTraceEnabled()) {
                log.trace("Evaluating non dimensional scenario XML nodes aspect");
            }

            if (!XFNonXDTScenarioAspectTest.getInstance().equivalentValues(c1, c2)) {
                if (log.isTraceEnabled()) {
                    log.trace("Facts do not pass the non xdt scenario aspect test");
                }
                return false;
            }

            if (log.isTraceEnabled()) {
                log.trace("Evaluating dimensions aspect test");
            }

            // A new controller is built for each call with the formula target. It is told which
            // facts to compare and is reset in finally, so it holds no fact references after
            // returning.
            XFDimensionsTestController oDimensionsTestController = new XFDimensionsTestController(this, formulaTarget);

            oDimensionsTestController.setDimensionsToTest(c1, c2);

            try {
                try {
                    // A validation error from the dimension test counts as no match.
                    if (!oDimensionsTestController.equivalentValues(c1, c2)) {
                        if (log.isTraceEnabled()) {
                            log.trace("Facts do not pass the dimension aspect test");
                        }
                        return false;
                    }
                }
                catch (XFValidationException e) {
                    e.printStackTrace();
                    return false;
                }

            }
            finally {
                oDimensionsTestController.setDimensionsToTest(null);
            }
        }

        return true;
    }

    /**
     * @param n
     * @return
     */
    @SuppressWarnings("javadoc")
    @Deprecated
    public XBRLFact getCacheFact(XdmNode n) {
        XBRLFact getCacheFact = null;
        try {
            // Returns null when the underlying node is not an XBRLFact.
            getCacheFact = (XBRLFact) n.getUnderlyingNode();
        }
        catch (ClassCastException e) {
        }
        return getCacheFact;
    }

    /**
     * @param id
     * @param targetDocument
     * @return unit by id
     */
    public XBRLUnit getUnitById(String id, URI targetDocument) {
        XBRLUnit uResult = null;

        // Instances without a document URI are always searched; the others only when their URI
        // equals targetDocument. The first instance returning a unit wins, and validation errors
        // count as not found.
        for (XBRLInstance instance : vInScopeInstances) {
            URI instanceDocument = instance.getDocumentURI();
            if (instanceDocument != null) {
                if (!instanceDocument.equals(targetDocument)) {
                    continue;
                }
            }
            try {
                uResult = instance.getUnitById(id);
            }
            catch (XBRLValidationException e) {
                uResult = null;
            }
            if (uResult != null)
                break;
        }
        return uResult;
    }

    /**
     * @param id
     * @param targetDocument
     * @return fragment by id
     */
    public XMLFragment getElementById(String id, URI targetDocument) {
        XMLFragment uResult = null;

        // Same search rule as getUnitById: instances without a document URI are always searched,
        // and the first hit wins.
        for (XBRLInstance instance : vInScopeInstances) {
            URI instanceDocument = instance.getDocumentURI();
            if (instanceDocument != null) {
                if (!instanceDocument.equals(targetDocument)) {
                    continue;
                }
            }
            uResult = instance.getElementById(id);
            if (uResult != null)
                break;
        }
        return uResult;
    }

    /**
     * @param id
     * @param targetDocument
     * @return context by id
     */
    public XBRLContext getContextById(String id, URI targetDocument) {
        XBRLContext uResult = null;

        // Same rule again, with context lookup errors treated as not found.
        for (XBRLInstance instance : vInScopeInstances) {
            URI instanceDocument = instance.getDocumentURI();
            if (instanceDocument != null) {
                if (!instanceDocument.equals(targetDocument)) {
                    continue;
                }
            }
            try {
                uResult = instance.getContextById(id);
            }
            catch (XBRLValidationException e) {
                uResult = null;
            }
            if (uResult != null)
                break;
        }
        return uResult;
    }

    /**
     * Compile the XPath expression in {@code expression} and collect all the
     * variable names included in this expression. Variables in this expression
     * can be either variable names from the formula evaluation framework or
     * XPath bound variables (e.g., via nested for statements).
     * 
     * @param expression
     *            XPath expression to be compiled
     * @param requiredVariables
     *            Variables found in the expression being compiled (either
     *            declared in the Formula Task framework or XPath NSNames for
     *            XPath-bound variables
     * @param declaredVariables
     *            Variables declared when the expression compilation starts
     * @param resolver
     *            Expression namespace resolver
     * @param formulaResource
     *            Formula resource under compilation when the expression starts
     *            it compilation
     * @return Compiled XPath expression
     * @throws XFValidationException
     */

    public static synchronized XPathExecutable compileExpressionAndCollectRequiredVariables(String expression, Collection<QName> requiredVariables, Collection<net.sf.saxon.s9api.QName> declaredVariables,
            NamespaceResolver resolver, XBRLFormulaResource formulaResource) throws XFValidationException {
        // The method is static synchronized, so compilations from all processors in the JVM run
        // one at a time on the class lock. The resource is exposed as the thread's
        // under-compilation resource and removed in finally.
        XPathExecutable result = null;
        formulaResource.getProcessor().underCompilationFormulaResource.set(formulaResource);
        try {
            HashSet<net.sf.saxon.s9api.QName> declaredVariablesTentative = new HashSet<net.sf.saxon.s9api.QName>();
            declaredVariablesTentative.addAll(declaredVariables);
            // global parameters are declared too
            for (XBRLVariableResourceUse qname : formulaResource.getProcessor().getParametersForBinding()) {
                declaredVariablesTentative.add(qname.getVariableS9APIQName());
            }
            HashSet<net.sf.saxon.s9api.QName> declaredVariablesFixed = new HashSet<net.sf.saxon.s9api.QName>();
            // Each pass compiles with the variables fixed so far. An undeclared variable that is
            // still tentative moves to the fixed set and triggers another pass. For example, with
            // $a and $b both undeclared, the first pass fixes a, the second fixes b, and the third
            // succeeds.
            while (true) {
                class RepeatCompilationException extends Exception {
                    private static final long serialVersionUID = -3128539429523711170L;

                    RepeatCompilationException(XFxbrlveUnresolvedDependency e) {
                        super(e);
                    }

                    public net.sf.saxon.s9api.QName getVariable() {
                        return ((XFxbrlveUnresolvedDependency) getCause()).getVariable();
                    }
                }
                boolean repeat = false;
                try {
                    // A compiler on the shared configuration is requested afresh each pass, so
                    // only the currently fixed variables are declared on it.
                    XPathCompiler fpxPathCompiler = formulaResource.getFPXPathCompiler(resolver, formulaResource, true);

                    for (net.sf.saxon.s9api.QName range : declaredVariablesFixed) {
                        fpxPathCompiler.declareVariable(range);
                    }

                    try {
                        result = fpxPathCompiler.compile(expression);

                        IndependentContext udnerlayingStaticContext = (IndependentContext) fpxPathCompiler.getUnderlyingStaticContext();
                        // Every variable in the stack frame map is reported as required, including
                        // XPath-bound range variables, as the method comment states.
                        for (StructuredQName v : udnerlayingStaticContext.getStackFrameMap().getVariableMap()) {
                            requiredVariables.add(v.toJaxpQName());
                        }

                        if (formulaResource.getProcessor() != null) {
                            XPathExpression expr = result.getUnderlyingExpression();
                            try {
                                // Reads the private stackFrameMap field of the compiled expression
                                // by reflection. Each variable-set name discovered during
                                // compilation gets a slot and is declared in the static context.
                                // Reflection failures are printed and the names stay unslotted.
                                Field f = expr.getClass().getDeclaredField("stackFrameMap");
                                f.setAccessible(true);
                                SlotManager m = (SlotManager) f.get(expr);
                                for (QNameValue qn : formulaResource.getRequiredVariableSetDiscoveredDuringExpressionCompilation()) {
                                    QName variableSetName = XMLTools.javaxQName(qn);
                                    requiredVariables.add(variableSetName);
                                    udnerlayingStaticContext.declareVariable(qn);
                                    m.allocateSlotNumber(XMLTools.structuredQName(variableSetName));
                                }
                            }
                            catch (NoSuchFieldException e) {
                                e.printStackTrace();
                            }
                            catch (SecurityException e) {
                                e.printStackTrace();
                            }
                            catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                            // The discovered names are cleared after each successful compilation
                            // so they do not carry over to the resource's next expression.
                            formulaResource.clearVariableSetDicoveredDuringExpressionCompilation();
                        }

                    }
                    catch (SaxonApiException e) {

                        Throwable cause = e.getCause();
                        if (cause instanceof XPathException) {
                            // The variable name is parsed from the message text after '$'. For
                            // "$x" it yields local name x; for "${ns}v" it yields namespace ns and
                            // local name v. The exception carries the name to the retry logic
                            // below.
                            if (cause.getMessage().startsWith("Undeclared variable in XPath expression: ")) {
                                int dollar = cause.getMessage().indexOf('$');
                                net.sf.saxon.s9api.QName varName = null;
                                if (cause.getMessage().substring(dollar + 1, dollar + 2).equals("{")) {
                                    int varClose = cause.getMessage().indexOf('}');
                                    String namespace = cause.getMessage().substring(dollar + 2, varClose);
                                    String localPart = cause.getMessage().substring(varClose + 1);
                                    varName = new net.sf.saxon.s9api.QName(namespace, localPart);
                                }
                                else {
                                    String localPart = cause.getMessage().substring(dollar + 1);
                                    varName = new net.sf.saxon.s9api.QName(localPart);
                                }
                                throw new RepeatCompilationException(new XFxbrlveUnresolvedDependency(varName, expression));
                            }
                            else if (e.getMessage().startsWith("XPath syntax error") && cause instanceof XPathException && !((XPathException) cause).getErrorCodeLocalPart().equals("XPST0017")) {
                                // undeclared functions are handled below
                                throw new XFValidationException((XPathException) cause);
                            }
                            else if (cause instanceof XPathException && ((XPathException) cause).getErrorCodeLocalPart().equals("XPST0003")) {
                                // An XPST0003 error whose message says a prefix was not declared
                                // is reissued with code XPST0081; other XPST0003 errors are passed
                                // on unchanged.
                                if (e.getMessage().startsWith("Prefix ") && e.getMessage().endsWith(" has not been declared")) {
                                    throw new XFValidationException(new XPathException(e.getCause().getMessage(), "XPST0081", ((XPathException) e.getCause()).getXPathContext()));
                                }
                                else {
                                    throw new XFValidationException((XPathException) cause);
                                }
                            }
                            else if (cause instanceof XPathException && ((XPathException) cause).getErrorCodeLocalPart().equals("XPST0081")) {
                                // unknown namespace for a prefix, valid
                                // exception. Be as verbose as possible
                                throw new XFValidationException((XPathException) cause);
                            }
                            else if (cause instanceof XPathException && ((XPathException) cause).getErrorCodeLocalPart().equals("XPST0017")) {
                                // extract the function name from "{namespace}local(" in the message
                                String message = cause.getMessage();
                                // Extracts "{ns}f(" from the message, giving namespace ns and
                                // local name f. The parse needs '{' after the first character,
                                // then '}', then '('. A function that was declared but not
                                // implemented raises a validation exception; anything else becomes
                                // a missing-signature error.
                                int fnOpen = message.indexOf('{');
                                if (fnOpen > 0) {
                                    int fnClose = message.indexOf('}', fnOpen);
                                    if (fnClose > 0) {
                                        int fnArgsOpen = message.indexOf('(', fnClose);
                                        if (fnArgsOpen > 0) {
                                            String namespace = message.substring(fnOpen + 1, fnClose);
                                            String localName = message.substring(fnClose + 1, fnArgsOpen);
                                            QName qName = new QName(namespace, localName);
                                            formulaResource.getProcessor().findUnimplementedFuncionAndRaiseException(qName, (XPathException) cause);
                                        }
                                    }
                                }
                                throw new XFxbrlveNoCustomFunctionSignature(expression, e.getCause());
                            }
                            else {
                                throw new XFxbrlveNoCustomFunctionSignature(expression, e.getCause());
                            }
                        }
                    }
                    catch (XFRuntimeException e) {

                        // A runtime exception with an XPath cause becomes a validation exception.
                        Throwable cause = e.getCause();
                        if (cause instanceof XPathException) {
                            throw new XFValidationException((XPathException) cause);
                        }
                    }

                }
                catch (RepeatCompilationException e) {
                    // repeat compilation if variable is checked to be in
                    // declared variables!
                    repeat = true;
                    // An undeclared variable that is not tentatively allowed, meaning neither
                    // passed in nor a global parameter, ends compilation with the
                    // unresolved-dependency error.
                    if (!declaredVariablesTentative.contains(e.getVariable())) {
                        throw (XFxbrlveUnresolvedDependency) e.getCause();
                    }
                    declaredVariablesFixed.add(e.getVariable());
                    declaredVariablesTentative.remove(e.getVariable());
                }
                // A pass without a retry request ends the loop; the retry flag is set only by the
                // catch above.
                if (!repeat) { // fall through if no additional declared
                                // variable is needed
                    break;
                }
            }
        }
        finally {
            // The resource is removed even when compilation throws, so a later compilation on this
            // thread does not see a stale resource.
            formulaResource.getProcessor().underCompilationFormulaResource.remove();
        }
        return result;
    }

    /**
     * @return the underCompilationFormulaResource
     */
    public XBRLFormulaResource getUnderCompilationFormulaResource() {
        return underCompilationFormulaResource.get();
    }

    /**
     * This method raises an exception in case the user of the framework has
     * declared the function but, possibly due to errors in the taxonomy, the
     * user custom function library has not a suitable function signature
     * definition
     * 
     * @param funtionName
     * @param xpathExcpetion
     * @throws XFValidationException
     */
    private void findUnimplementedFuncionAndRaiseException(QName funtionName, XPathException xpathExcpetion) throws XFValidationException {
        // Throws only when the function name matches a declared custom function. Otherwise it
        // returns normally and the caller raises its own missing-signature error.
        for (XBRLCustomFunction b : vCustomFunctionDeclarations) {
            if (b.getFunctionName().equals(XMLTools.structuredQName(funtionName))) {
                throw new XFValidationException(xpathExcpetion);
            }
        }
    }

    /**
     * @return the statusReport
     */

    public synchronized FormulaProcessorStatus getStatus() {
        // Once a run has ended, its snapshot is returned unchanged. During a run lastStatusReport
        // is null, so each call builds a live report.
        if (lastStatusReport != null) {
            return lastStatusReport;
        }

        FormulaProcessorStatus statusReport = new FormulaProcessorStatus();

        statusReport.nFormulas = vFormulas.size();
        statusReport.nAssertions = vAssertions.size();
        statusReport.nConsistencyAssertions = vConsistencyAssertions.size();
        statusReport.nExecutedFormulas = nExecutedFormulas;
        statusReport.nExecutedAssertions = nExecutedAssertions;
        statusReport.nExecutedConsystencyAssertions = nExecutedConsistencyAssertions;
        statusReport.maxElapsedTime = maxElapsedTime;

        // Sorted by ClsAssertionsAndTime.compareTo, so the names and times arrays list the slowest
        // assertions first.
        SortedSet<ClsAssertionsAndTime> rs = new TreeSet<>();

        for (Iterator<Map.Entry<String, Long>> iterator = htAssertionsTime.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Long> entry = iterator.next();
            rs.add(new ClsAssertionsAndTime(entry.getKey(), entry.getValue()));
        }

        statusReport.vExecutedAssertionNames = new String[rs.size()];
        statusReport.vExecutedAssertionTimes = new long[rs.size()];

        int index = 0;
        for (ClsAssertionsAndTime a : rs) {
            statusReport.vExecutedAssertionNames[index] = a.assertionId;
            statusReport.vExecutedAssertionTimes[index] = a.time;
            index++;
        }

        return statusReport;
    }

    class ClsAssertionsAndTime implements Comparable<ClsAssertionsAndTime> {
        String assertionId;
        long time;

        public ClsAssertionsAndTime(String assertionId, Long time) {
            this.assertionId = assertionId;
            this.time = time;
        }

        @Override
        public int compareTo(ClsAssertionsAndTime o) {
            // slowest first
            int result = Long.compare(o.time, this.time);
            // Equal times are ordered by id. For example, (A,5), (B,9) and (C,5) come out as B, A,
            // C, so distinct labels with the same time are both kept in the TreeSet.
            if (result == 0) {
                return assertionId.compareTo(o.assertionId);
            }
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality needs both id and time to match, which is consistent with compareTo
            // returning 0 only in that case.
            if (!(obj instanceof ClsAssertionsAndTime)) {
                return false;
            }
            ClsAssertionsAndTime otro = (ClsAssertionsAndTime) obj;
            return this.assertionId.equals(otro.assertionId) && this.time == otro.time;
        }

        @Override
        public int hashCode() {
            // Hashing on the id alone stays consistent with equals, because equal objects have
            // equal ids.
            return assertionId.hashCode();
        }
    }

    /**
     * @param explicit
     */
    public void setUnderEvaluationVariable(QName explicit) {
        // Null removes the thread's entry, in the same way as the other thread-local setters.
        if (explicit == null) {
            underEvaluationVariable.remove();
        }
        else {
            underEvaluationVariable.set(explicit);
        }
    }

    /**
     * @return the underEvaluationVariable
     */

    public QName getUnderEvaluationVariableName() {
        return underEvaluationVariable.get();
    }

    /**
     * Set the uncovered aspect value resolver.
     * 
     * @param uncoveredAspectValueResolver
     *            The uncoveredAspectValueResolver to set
     * @return previous value for restoring
     */
    public HasUncoveredAspectValueResolver setUnderEvaluationUncoveredAspectValue(HasUncoveredAspectValueResolver uncoveredAspectValueResolver) {
        // Returns the thread's previous resolver so the caller can restore it; null removes the
        // entry rather than storing null.
        HasUncoveredAspectValueResolver result = this.uncoveredAspectValueResolver.get();
        if (uncoveredAspectValueResolver == null) {
            this.uncoveredAspectValueResolver.remove();
        }
        else {
            this.uncoveredAspectValueResolver.set(uncoveredAspectValueResolver);
        }
        return result;
    }

    /**
     * @return the uncoveredAspectValueResolver
     */

    public HasUncoveredAspectValueResolver getUnderEvaluationUncoveredAspectValue() {
        return uncoveredAspectValueResolver.get();
    }

    /**
     * Set the fallback value resolver.
     * 
     * @param hasFallbackValueResolver
     *            The fallbackValueResolver to set
     * @return previous value for restoring
     */
    public HasFallbackValueResolver setUnderEvaluationHasFallbackValue(HasFallbackValueResolver hasFallbackValueResolver) {
        // Same swap-and-return contract as the uncovered-aspect resolver, applied to the fallback
        // value resolver.
        HasFallbackValueResolver result = this.fallbackValueResolver.get();
        if (hasFallbackValueResolver == null) {
            fallbackValueResolver.remove();
        }
        else {
            fallbackValueResolver.set(hasFallbackValueResolver);
        }
        return result;
    }

    /**
     * @return the fallbackValueResolver
     */

    public HasFallbackValueResolver getUnderEvaluationHasFallbackValue() {
        return fallbackValueResolver.get();
    }

    /**
     * Set the dimensional aspect resolver.
     * 
     * @param hasUncoveredDimensionalAspectsResolver
     *            The dimensionalAspectResolver to set
     * @return previous value for restoring
     */
    public HasUncoveredDimensionalAspectsResolver setUnderEvaluationUncoveredDimensionalAspects(HasUncoveredDimensionalAspectsResolver hasUncoveredDimensionalAspectsResolver) {
        // Same swap-and-return contract, for the resolver of uncovered dimensional aspects.
        HasUncoveredDimensionalAspectsResolver result = this.dimensionalAspectsResolver.get();
        if (hasUncoveredDimensionalAspectsResolver == null) {
            dimensionalAspectsResolver.remove();
        }
        else {
            dimensionalAspectsResolver.set(hasUncoveredDimensionalAspectsResolver);
        }
        return result;
    }

    /**
     * @return the dimensionalAspectsResolver
     */

    public HasUncoveredDimensionalAspectsResolver getUnderEvaluationUncoveredDimensionalAspects() {
        return dimensionalAspectsResolver.get();
    }

    /**
     * Set the resolver for the non-dimensional aspects
     * 
     * @param hasUncoveredNonDimensionalAspectsResolver
     *            The value to set
     * @return previous value in thread local
     */
    public HasUncoveredNonDimensionalAspectsResolver setUnderEvaluationUncoveredNonDimensionalAspects(HasUncoveredNonDimensionalAspectsResolver hasUncoveredNonDimensionalAspectsResolver) {
        // Same swap-and-return contract, for the resolver of uncovered non-dimensional aspects.
        HasUncoveredNonDimensionalAspectsResolver result = this.nonDimensionalAspectsResolver.get();
        if (hasUncoveredNonDimensionalAspectsResolver == null) {
            nonDimensionalAspectsResolver.remove();
        }
        else {
            nonDimensionalAspectsResolver.set(hasUncoveredNonDimensionalAspectsResolver);
        }
        return result;
    }

    /**
     * @return the nonDimensionalAspectsResolver
     */

    public HasUncoveredNonDimensionalAspectsResolver getUnderEvaluationUncoveredNonDimensionalAspects() {
        return nonDimensionalAspectsResolver.get();
    }

    /**
     * Trigger the evaluation of a single formula resource (a formula or and
     * assertion)
     * 
     * @param fres
     *            Resource to evaluate.
     * @param uEval
     *            Instance for evaluating the resource
     * @return Report of the evaluation
     */
    public XBRLValidationReport evaluate(XBRLResource fres, XBRLInstance uEval) {
        // Runs one resource with the same per-run cache setup as validate. It is not synchronized,
        // and unlike validate it does not reset variable parameters or clear the key indexes of
        // registered XPath executables.
        XBRLInstance previousUnderEvalInstance = getContainer().setUnderEvaluationInstance(uEval);

        XBRLValidationReport result = new XBRLValidationReport(getContainer());

        try {
            htAssertionsTime.clear();
            lastStatusReport = null;
            nExecutedFormulas = 0;
            nExecutedAssertions = 0;
            nExecutedConsistencyAssertions = 0;

            synchronized (LCK_aspectsCache) {
                aspectsCache = new AspectsCache();
            }
            synchronized (LCK_filterMemberCache) {
                filterMemberCache = new FilterMemberCache();
            }
            synchronized (LCK_explicitDimensionValueCache) {
                explicitDimensionValueCache = new FactHasExplicitDimensionValueCache(uEval);
            }

            List<XBRLFormula> lFormulas = new LinkedList<>();
            List<XBRLAssertion> lAssertions = new LinkedList<>();
            List<XBRLConsistencyAssertion> lConsistencyAssertions = new LinkedList<>();

            // The resource is routed by type into one of three single-item lists; a resource of
            // any other type produces an empty report.
            if (fres instanceof XBRLFormula) {
                lFormulas.add((XBRLFormula) fres);
            }
            else if (fres instanceof XBRLAssertion) {
                lAssertions.add((XBRLAssertion) fres);
            }
            else if (fres instanceof XBRLConsistencyAssertion) {
                lConsistencyAssertions.add((XBRLConsistencyAssertion) fres);
            }

            try {
                evaluateFormulaSet(lFormulas, result, uEval, ExecutionTargetType.FORMULA);

                // Assertions and consistency assertions go through two separate parallel runs; an
                // interruption from any phase is swallowed.
                XBRLParallelValidation.<XBRLAssertion> validateInParallel(lAssertions.iterator(), this.<XBRLAssertion> getAssertionValidatorCode(), result);
                XBRLParallelValidation.<XBRLConsistencyAssertion> validateInParallel(lConsistencyAssertions.iterator(), this.<XBRLConsistencyAssertion> getAssertionValidatorCode(), result);
            }
            catch (XBRLInterruptedException oKill) {
                // nothing to do here...
            }

        }
        finally {
            getContainer().setUnderEvaluationInstance(previousUnderEvalInstance);
        }
        // The snapshot is taken before the timing map is cleared, as in validate; the caches are
        // dropped only after a normal return.
        lastStatusReport = getStatus();
        htAssertionsTime.clear();

        synchronized (LCK_aspectsCache) {
            aspectsCache.clear();
            aspectsCache = null;
        }
        synchronized (LCK_filterMemberCache) {
            filterMemberCache.clear();
            filterMemberCache = null;
        }
        synchronized (LCK_explicitDimensionValueCache) {
            explicitDimensionValueCache.clear();
            explicitDimensionValueCache = null;
        }
        return result;
    }

    /**
     * @param expression
     * @return trimmed expression with new lines replaced by spaces
     */
    public static String cleanFormulaExpression(String expression) {

        // Null becomes an empty string. Otherwise the text is trimmed and each '\n' becomes a
        // space, so "  a\n+ b " gives "a + b". Carriage returns are not replaced.
        if (expression == null) {
            return "";
        }

        return expression.trim().replace('\n', ' ');
    }

    /**
     * @return XBRLFilterOrderTool
     */
    public XBRLFilterOrderTool getFilterOrderInstance() {
        if (filterOrderToolInstance == null) {
            // The class named by the FilterOrderClass property, with XBRLFilterOrderToolImpl as
            // the default, is loaded reflectively once. Each caught failure is logged and falls
            // back to XBRLFilterOrderToolImpl.
            String className = getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/FilterOrderClass", "com.elbeno.xbrl.om.formula.filters.XBRLFilterOrderToolImpl");
            try {
                @SuppressWarnings("deprecation")
                Class<?> cls = Class.forName(className);
                filterOrderToolInstance = (XBRLFilterOrderTool) cls.newInstance();
            }
            catch (ClassNotFoundException e) {
                log.error("Cannot find class name " + className, e);
                filterOrderToolInstance = new XBRLFilterOrderToolImpl();
            }
            catch (ClassCastException e) {
                log.error("Cannot cast class " + className + " to XBRLFilterOrderTool interface", e);
                filterOrderToolInstance = new XBRLFilterOrderToolImpl();
            }
            catch (InstantiationException e) {
                log.error("Instantiation exception for class name " + className, e);
                filterOrderToolInstance = new XBRLFilterOrderToolImpl();
            }
            catch (IllegalAccessException e) {
                log.error("Illegal access exception for class name " + className, e);
                filterOrderToolInstance = new XBRLFilterOrderToolImpl();
            }
        }
        return filterOrderToolInstance;
    }

    /**
     * Method called to free unnecessary instances
     * 
     * @throws LicenseVerificationException
     * @throws XBRLValidationException
     */
    @Override
    public void freeUnnecessary() throws LicenseVerificationException, XBRLValidationException {
    }

    /**
     * Method called to free all the instances
     * 
     */
    @Override
    public void clear() {
        // Detaches the listener, releases the caches, forgets arcrole types, libraries, parameters
        // and resource lists, and sets dts to null. The processor cannot run again until it is
        // given a container and initialized.
        if (dts != null) {
            dts.removePropertyChangeListener("UnderEvaluationInstance", onInstanceSetPropertyChange);
        }

        synchronized (LCK_fClassifier) {
            if (fClassifier != null) {
                fClassifier.clear();
                fClassifier = null;
            }
        }

        synchronized (LCK_aspectsCache) {
            if (aspectsCache != null) {
                aspectsCache.clear();
                aspectsCache = null;
            }
        }

        assertion_satisfied_message = null;
        assertion_set = null;
        assertion_unsatisfied_message = null;
        boolean_filter = null;
        consistency_assertion_formula = null;
        consistency_assertion_parameter = null;
        customFunctionsImplementationLibraryList = null;
        vCustomFunctionLibraries.clear();
        dts = null;
        equality_definition = null;

        if (exclusions != null) {
            exclusions.clear();
            exclusions = null;
        }

        synchronized (LCK_explicitDimensionValueCache) {
            if (explicitDimensionValueCache != null) {
                explicitDimensionValueCache.clear();
                explicitDimensionValueCache = null;
            }
        }

        synchronized (LCK_filterMemberCache) {
            if (filterMemberCache != null) {
                filterMemberCache.clear();
                filterMemberCache = null;
            }
        }

        filterOrderToolInstance = null;
        function_implementation = null;

        htAssertionsTime.clear();

        synchronized (LCK_htVariableParameters) {
            htVariableParameters.clear();
        }

        lastStatusReport = null;

        pResolver = null;

        uncoveredAspectValueResolver.remove();
        underEvaluationVariableSet.remove();
        underEvaluationResourceId.remove();

        validationReport = null;
        variable_filter = null;
        variable_set = null;
        variable_set_filter = null;
        variable_set_precondition = null;

        synchronized (LCK_xfiCache) {
            if (xfiCache != null) {
                xfiCache.clear();
                xfiCache = null;
            }
        }

        cacheFactDimensions.clear();

        cacheCompiledExplicitTests.clear();
        cacheCompiledTypedTests.clear();

        vAssertions.clear();
        vConsistencyAssertions.clear();
        vCustomFunctionDeclarations.clear();
        vCustomFunctionLibraries.clear();
        vFormulas.clear();
        vInScopeInstances.clear();
        vToRemoveAssertions.clear();
        vToRemoveConsistencyAssertions.clear();
        vToRemoveFormulas.clear();
        xPathExecutablesList.clear();

        // Resetting the flag lets initialize install libraries and the listener again.
        bInitialized = false;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    /**
     * @return the xfiCache
     */

    public XFIFactExplicitDimensionValueCache getCacheXFIFactExplicitDimension() {
        // Created lazily with the current container and shared until clear.
        synchronized (LCK_xfiCache) {
            if (xfiCache == null) {
                xfiCache = new XFIFactExplicitDimensionValueCache(getContainer());
            }
            return xfiCache;
        }
    }

    /**
     * Determine the facts dimension in the facts list to be analyzed. This
     * should be a cache list to avoid performance loss for XDT metadata
     * determination.
     * 
     * @param fact
     * @return list of explicit and typed axis for current fact
     */
    public Collection<? extends QName> getAllDimensions(XBRLFact fact) {
        // Computed once per fact and reused across validations until clear.
        Collection<? extends QName> result = cacheFactDimensions.get(fact);
        if (result == null) {
            result = allDimensions(fact);
            cacheFactDimensions.put(fact, result);
        }
        return result;
    }

    private static Collection<? extends QName> allDimensions(XBRLFact fact) {
        // For item facts the dimensions come from the concept's XDT primary item, and the list is
        // empty when the concept is not one. If the XDT processor cannot be created, the fact's
        // context dimensions are used instead. Facts that are not items yield an empty set.
        if (fact instanceof XBRLFactItem) {
            XBRLFactItem factItem = (XBRLFactItem) fact;
            XDTProcessor xdt = null;
            try {
                xdt = XDTProcessor.create(factItem.getContainer());
                XDTPrimaryItem pItem = xdt.getPrimaryItem(factItem.getNodeName());
                List<QName> lList = new LinkedList<>();
                if (pItem != null) {
                    for (Iterator<QName> it = GeneralIterable.asIterator(pItem.allDimensionsInAllHypercubes()).iterator(); it.hasNext();) {
                        QName q = it.next();
                        lList.add(q);
                    }
                }
                return lList;
            }
            catch (LicenseVerificationException e) {
            }
            catch (XBRLValidationException e) {
            }
            FContext fContext = new FContext(factItem.getElementDefinition(), factItem.getContext());
            return fContext.getDimensions();
        }
        else {
            return EmptySet.newInstance();
        }
    }

    /**
     * During factVariables processing we store compiled expressions in cache
     * for later use.
     * 
     * @param q
     * @param xfDimensionAspectTest
     */
    public void putInCacheTyped(QName q, XFTypedDimensionAspectTest xfDimensionAspectTest) {
        // Entries are keyed by dimension QName only, so a second test for the same dimension
        // replaces the first.
        cacheCompiledTypedTests.put(q, xfDimensionAspectTest);
    }

    /**
     * During factVariables processing we store compiled expressions in cache
     * for later use.
     * 
     * @param odimension
     * @return cached AspectTest for given qname
     */
    public XFTypedDimensionAspectTest getFromCacheTyped(QName odimension) {
        // Returns null when no test for the dimension has been cached yet.
        return cacheCompiledTypedTests.get(odimension);
    }

    /**
     * During factVariables processing we store compiled expressions in cache
     * for later use.
     * 
     * @param odimension
     * @return cached AspectTest for given qname
     */
    public XFExplicitDimensionAspectTest getFromCacheExplicit(QName odimension) {
        return cacheCompiledExplicitTests.get(odimension);
    }

    /**
     * During factVariables processing we store compiled expressions in cache
     * for later use.
     * 
     * @param odimension
     * @param xfExplicitDimensionAspectTest
     */
    public void putInCacheExplicit(QName odimension, XFExplicitDimensionAspectTest xfExplicitDimensionAspectTest) {
        // Explicit-dimension tests are cached the same way as typed ones and live until clear.
        cacheCompiledExplicitTests.put(odimension, xfExplicitDimensionAspectTest);
    }

    /**
     * Collect expressions when compiled to help in resource release
     * 
     * @param xpe
     */
    public void addCompiledXPathExecutable(XPathExecutable xpe) {
        // Registered executables have their document key indexes cleared at the start of each
        // validate.
        xPathExecutablesList.add(xpe);
    }

    /**
     * @param rootNode
     * @return the FactsListClassifier
     */
    public FactsListClassifier getFactsSelector(XBRLInstanceRootNode rootNode) {
        FactsListClassifier factsSelector = null;
        // The classifier is built from the root node of the first call. Later calls get the same
        // classifier, whatever root node they pass, until clear.
        synchronized (LCK_fClassifier) {
            if (fClassifier == null) {
                DTSContainer container = getContainer();
                fClassifier = new FactsListClassifier(rootNode, container);
            }
            factsSelector = fClassifier;
        }
        return factsSelector;
    }

    /**
     * Sets a new helper. An helper would store the value pairs context-period
     * in a thread safe way.
     * 
     * @param xPathHelper
     */
    public void setXPathHelper(XPathHelper xPathHelper) {
        // The holder is created lazily under its lock. The value is then set or removed for the
        // calling thread only.
        synchronized (LCK_xpathHelper) {
            if (xpathHelper == null) {
                xpathHelper = new ThreadLocal<XPathHelper>();
            }
        }
        if (xPathHelper == null) {
            xpathHelper.remove();
        }
        else {
            xpathHelper.set(xPathHelper);
        }
    }

    /**
     * @return xpathHelper attached to the current thread or null
     */
    public XPathHelper getXPathHelper() {
        // Returns null when no helper was ever set, or when the calling thread has none.
        if (xpathHelper == null) {
            return null;
        }
        return xpathHelper.get();
    }
}
