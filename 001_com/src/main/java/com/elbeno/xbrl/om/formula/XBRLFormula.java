package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.aspects.ConceptAspectInterface;
import com.elbeno.xbrl.om.formula.aspects.ConceptAspectRule;
import com.elbeno.xbrl.om.formula.aspects.DefaultAspectRule;
import com.elbeno.xbrl.om.formula.aspects.DimensionAspectInterface;
import com.elbeno.xbrl.om.formula.aspects.DimensionExplicitRule;
import com.elbeno.xbrl.om.formula.aspects.DimensionRuleSet;
import com.elbeno.xbrl.om.formula.aspects.DimensionTypedRule;
import com.elbeno.xbrl.om.formula.aspects.EntityIdentifierAspectInterface;
import com.elbeno.xbrl.om.formula.aspects.EntityIdentifierAspectRule;
import com.elbeno.xbrl.om.formula.aspects.LocationAspectInterface;
import com.elbeno.xbrl.om.formula.aspects.NonXDTScenarioRuleSet;
import com.elbeno.xbrl.om.formula.aspects.NonXDTSegmentRuleSet;
import com.elbeno.xbrl.om.formula.aspects.OpenScenarioAspectRuleSet;
import com.elbeno.xbrl.om.formula.aspects.OpenSegmentAspectRuleSet;
import com.elbeno.xbrl.om.formula.aspects.PeriodAspectInterface;
import com.elbeno.xbrl.om.formula.aspects.PeriodAspectRule;
import com.elbeno.xbrl.om.formula.aspects.UnitAspectInterface;
import com.elbeno.xbrl.om.formula.aspects.UnitAspectRule;
import com.elbeno.xbrl.om.formula.aspects.UnitNoUnitAspectRule;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeConflictingAspectRules;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeMissingUnitRule;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeNonSingletonOutputValue;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeUndefinedSAV;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeUnrecognisedAspectRule;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveFactVariableReferenceNotAllowed;
import com.elbeno.xbrl.om.formula.filters.XBRLAspectCoverFilter;
import com.elbeno.xbrl.om.formula.util.XBRLEvaluationContext;
import com.elbeno.xbrl.om.formula.util.XFIImplicitFilterOptimizer;
import com.elbeno.xbrl.om.formula.util.XPathHelper;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLScenario;
import com.elbeno.xbrl.om.instance.XBRLSegment;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XBRLFormula extends XBRLVariableSetResource implements
		XMLEvaluationContextProvider, StaticCheck {
	
	public static Logger log = LogManager.getLogger(XBRLFormula.class);
	
	private static final long serialVersionUID = 8684689632347912456L;

	// A qname instance to the value attribute
	public static final QName value = new QName("value");

	// A qname instance to the source attribute
	public static final QName source = new QName("source");

	// linkbase element formula
	public static final QName formula = new QName("http://xbrl.org/2008/formula", "formula", "formula");

	// linkbase element uncovered. Its maybe present inside element formula
	public static final QName uncovered = new QName("http://xbrl.org/2008/formula", "uncovered", "formula");

	// Aspect concept
	public static final net.sf.saxon.s9api.QName formulaConcept = new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula", "concept");

	// Aspect entity identifier
	public static final net.sf.saxon.s9api.QName entityIdentifier = new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula", "entityIdentifier");

	// Aspect period
	public static final net.sf.saxon.s9api.QName period = new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula", "period");

	// Aspect unit
	public static final net.sf.saxon.s9api.QName unit = new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula", "unit");

	// OCC aspect rules (segment / scenario content)
	public static final net.sf.saxon.s9api.QName occEmpty = new net.sf.saxon.s9api.QName(
			"http://xbrl.org/2008/formula", "occEmpty");
	public static final net.sf.saxon.s9api.QName occFragments = new net.sf.saxon.s9api.QName(
			"http://xbrl.org/2008/formula", "occFragments");
	public static final net.sf.saxon.s9api.QName occXPath = new net.sf.saxon.s9api.QName(
			"http://xbrl.org/2008/formula", "occXpath");

	// dimensional aspect
	public static final net.sf.saxon.s9api.QName dimensionExplicit = new net.sf.saxon.s9api.QName(
			"http://xbrl.org/2008/formula", "explicitDimension");
	public static final net.sf.saxon.s9api.QName dimensionTyped = new net.sf.saxon.s9api.QName(
			"http://xbrl.org/2008/formula", "typedDimension");

	/*
	 * decimals and precision. The decimals and precision are mutually
	 * exclusive.
	 */
	public static final QName decimals = new QName("http://xbrl.org/2008/formula", "decimals", "formula");
	public static final QName precision = new QName("http://xbrl.org/2008/formula", "precision", "formula");

	private ConceptAspectInterface conceptAspectResolver = null;
	private UnitAspectInterface unitAspectResolver = null;
	private EntityIdentifierAspectInterface entityIdentifierAspectResolver = null;
	private PeriodAspectInterface periodAspectResolver = null;
	private OpenSegmentAspectRuleSet completeSegmentResolver = null;
	private OpenScenarioAspectRuleSet completeScenarioResolver = null;
	private NonXDTSegmentRuleSet nonXDTSegmentResolver = null;
	private NonXDTScenarioRuleSet nonXDTScenarioResolver = null;
	private DimensionRuleSet dimensionResolver = null;
	private LocationAspectInterface locationResolver = null;

	private boolean precisionInformationRead = false;
	private XBRLNumber.ExactitudeMode precisionFormat = XBRLNumber.ExactitudeMode.PRECISION;
	private String precisionExpression = "0";
	
	private transient XMLFragment evaluationContext = null;

	/**
	 * Holds only aspects with explicit rules; defaults filled in later are not added.
	 */
	private HashSet<Aspect> allAspectsIndicated = new HashSet<Aspect>();

	/**
	 * Transient, so it is null after deserialization until compileExpression runs again.
	 */
	private transient XPathExecutable functionExec = null;

	private ExecutionTargetType executionTarget = ExecutionTargetType.FORMULA; // default behavior of a formula

	// A collection of the facts generated by this formula
	private Vector<XBRLFact> vGenetatedFacts = null;
	
	private String expression = null;
	
	private TraceVariablesBind bindVariablesInformation = null;

	public XBRLFormula(XBRLFormulaProcessor processor, XBRLExtendedLink document, XMLFragment definition) throws XFValidationException {
		super(processor, document, definition);
		replace(definition);
	}
	
	public XBRLFormula(XBRLFormulaProcessor processor,
			XBRLResource alternativeResource) throws XFValidationException {
		super(processor, alternativeResource);
		// This constructor registers the formula with the processor; the one above does not.
		processor.addFormula(this);
	}

	public void setExecutionTarget(ExecutionTargetType executionTarget) {
		this.executionTarget = executionTarget;
		// Only the consistency-check target keeps the facts this formula generates. Setting the
		// target again discards facts collected earlier.
		if( isEvaluatedForConsystencyAssertion() ) {
			vGenetatedFacts = new Vector<XBRLFact>();
		} else {
			vGenetatedFacts = null;
		}
	}

	@Override
	public void staticCheck() throws XFValidationException {
		staticCheckAspectRules();
	}

	public void staticCheckAspectRules() throws XFValidationException {

		if( log.isTraceEnabled() ) log.trace("Static checking formula '"+ getLabel()+"'");
		
		/*
		 * Step 1. Filters
		 */
		if( log.isTraceEnabled() ) log.trace("Step 1. Filters");
		checkXPathInFilters();

		/*
		 * Step 2. Variables
		 */
		if( log.isTraceEnabled() ) log.trace("Step 2. Variables");
		checkVariables();

		/*
		 * Step 3. Aspects
		 */
		if( log.isTraceEnabled() ) log.trace("Step 3. Aspects");
		checkAspects();

		/*
		 * Step 4. Compilation of formula XPath expression
		 */
		if( log.isTraceEnabled() ) log.trace("Step 4. Compilation of formula XPath expression");
		compileExpression();

		/*
		 * Step 5. Decimals and precision
		 */
		if( log.isTraceEnabled() ) log.trace("Step 5. Decimals and precision");
		readDecimalsPrecision();
		
		if( log.isTraceEnabled()) log.trace("End of static checking");
	}

	private void compileExpression() throws XFValidationException {
		// Compiling also fills requiredVariables, which bindParameters reads on every cycle.
		expression = getAttributeValue(XBRLFormula.value);
		functionExec = 
				XBRLFormulaProcessor.compileExpressionAndCollectRequiredVariables(expression, 
						requiredVariables, getBindableVariableNames(), getXPathNamespaceContext(), this);
		getProcessor().addCompiledXPathExecutable(functionExec);
	}
	
	public String getExpression() {
		return expression;
	}

	/**
	 * Check <i>all</i> aspects in the aspects section of the formula and
	 * build the aspect rules, filling in the default ones.
	 * @throws XFValidationException 
	 */
	private void checkAspects() throws XFValidationException {
		// Cleared so a repeated check does not keep aspects from the previous run.
		allAspectsIndicated.clear();
		XdmSequenceIterator elements = getXPath().evaluateList(
				"_rs__formula:aspects/schema-element(_rs__formula:abstract.aspect)")
				.iterator();
		// Without an aspects element, every rule is a default. Non-dimensional formulas get empty
		// open segment and scenario sets; dimensional ones get empty non-XDT and dimension sets.
		if( !elements.hasNext() ) {
			// there is not a relevant node setting aspects. The default behaviour is assigned
			conceptAspectResolver = new DefaultAspectRule(Aspects.CONCEPT, this, getDocument(), 0);
			entityIdentifierAspectResolver = new DefaultAspectRule(Aspects.ENTITYIDENTIFIER, this, getDocument(), 0);
			periodAspectResolver = new DefaultAspectRule(Aspects.PERIOD, this, getDocument(), 0);
			unitAspectResolver = new DefaultAspectRule(Aspects.UNIT, this, getDocument(), 0);
			if( getAspectModel() == XBRLVariablesHolder.ModelType.MODEL_NON_DIMENSIONAL ) {
				completeSegmentResolver = new OpenSegmentAspectRuleSet();
				completeScenarioResolver = new OpenScenarioAspectRuleSet();
			} else {
				nonXDTSegmentResolver = new NonXDTSegmentRuleSet();
				nonXDTScenarioResolver = new NonXDTScenarioRuleSet();
				dimensionResolver = new DimensionRuleSet();
			}
		} else {
			while( elements.hasNext() ) {
				XdmNode aspect = (XdmNode)elements.next();
				net.sf.saxon.s9api.QName aspectQName = aspect.getNodeName();
				
				if( log.isTraceEnabled() ) log.trace("Evaluate aspect node " + aspectQName.getPrefix() + ":" + aspectQName.getLocalName());
				
				if (formulaConcept.equals(aspectQName)) {
					// Each of concept, entity identifier, period and unit may have at most one
					// rule. A second one is a conflict.
					if (conceptAspectResolver != null) {
						throw new XFxbrlfeConflictingAspectRules(aspect);
					}

					conceptAspectResolver = new ConceptAspectRule(this, aspect);
					allAspectsIndicated.add(Aspects.CONCEPT);
				} else if (entityIdentifier.equals(aspectQName)) {
					if (entityIdentifierAspectResolver != null) {
						throw new XFxbrlfeConflictingAspectRules(aspect);
					}

					entityIdentifierAspectResolver = new EntityIdentifierAspectRule(this, aspect);
					allAspectsIndicated.add(Aspects.ENTITYIDENTIFIER);
				} else if (period.equals(aspectQName)) {
					if (periodAspectResolver != null) {
						throw new XFxbrlfeConflictingAspectRules(aspect);
					}

					periodAspectResolver = new PeriodAspectRule(this, aspect);
					allAspectsIndicated.add(Aspects.PERIOD);
				} else if (unit.equals(aspectQName)) {
					if (unitAspectResolver != null) {
						throw new XFxbrlfeConflictingAspectRules(aspect);
					}

					unitAspectResolver = new UnitAspectRule(this, aspect);
					allAspectsIndicated.add(Aspects.UNIT);
				} else if (occEmpty.equals(aspectQName)
						|| occFragments.equals(aspectQName)
						|| occXPath.equals(aspectQName)) {
					// An occ value other than segment or scenario skips the element without error.
					String svalue = aspect.getAttributeValue(new net.sf.saxon.s9api.QName("occ"));
					if ("segment".equals(svalue)) {
						if (getAspectModel() == XBRLVariablesHolder.ModelType.MODEL_DIMENSIONAL) {
							if (nonXDTSegmentResolver == null) {
								nonXDTSegmentResolver = new NonXDTSegmentRuleSet();
							}
							nonXDTSegmentResolver.addRule(this, aspect, 3);
							allAspectsIndicated.add(Aspects.NONXDTSEGMENT);
						} else {
							// make sure the default behaviour is disabled
							if (completeSegmentResolver == null) {
								completeSegmentResolver = new OpenSegmentAspectRuleSet();
							}
							completeSegmentResolver.addRule(this, aspect, 3);
							allAspectsIndicated.add(Aspects.COMPLETESEGMENT);
						}
					} else if ("scenario".equals(svalue)) {
						if (getAspectModel() == XBRLVariablesHolder.ModelType.MODEL_DIMENSIONAL) {
							if (nonXDTScenarioResolver == null) {
								nonXDTScenarioResolver = new NonXDTScenarioRuleSet();
							}
							nonXDTScenarioResolver.addRule(this, aspect, 4);
							allAspectsIndicated.add(Aspects.NONXDTSCENARIO);
						} else {
							if (completeScenarioResolver == null) 
								completeScenarioResolver = new OpenScenarioAspectRuleSet();
							completeScenarioResolver.addRule(this, aspect, 4);
							allAspectsIndicated.add(Aspects.COMPLETESCENARIO);
						}
					}
				} else if ((getAspectModel() == XBRLVariablesHolder.ModelType.MODEL_DIMENSIONAL)
						&& dimensionTyped.equals(aspectQName)) {
					// dimensional model
					if (dimensionResolver == null) {
						dimensionResolver = new DimensionRuleSet();
					}
					dimensionResolver.add(new DimensionTypedRule(this, aspect));
					allAspectsIndicated.add(Aspects.DIMENSION);
				} else if ((getAspectModel() == XBRLVariablesHolder.ModelType.MODEL_DIMENSIONAL)
						&& dimensionExplicit.equals(aspectQName)) {
					// dimensional model
					if (dimensionResolver == null) {
						dimensionResolver = new DimensionRuleSet();
					}
					dimensionResolver.add(new DimensionExplicitRule(this, aspect));
					allAspectsIndicated.add(Aspects.DIMENSION);
				} else {
					throw new XFxbrlfeUnrecognisedAspectRule(aspect);
				}
			}
		}

		//  Fill in the rules that have not been indicated by the rule set
		
		if (conceptAspectResolver == null) {
			conceptAspectResolver = new DefaultAspectRule(Aspects.CONCEPT, this, getDocument(), 0);
		}

		/*
		 * If the concept is a rule with constraint to the concept definition
		 * check for period type, unit to check concept definition constraint
		 */
		if (conceptAspectResolver.isStaticConcept()) {
			XMLElementDefinition definition = conceptAspectResolver.getConcept();
			if ( definition instanceof XBRLItem) {
				XBRLItem item = (XBRLItem) definition;
				if( periodAspectResolver == null ) {
					// fill in the default period behaviour
					periodAspectResolver = new DefaultAspectRule(Aspects.PERIOD, this, getDocument(), 0);
				}

				// check period type constraint
				XBRLItem.PeriodType pt = periodAspectResolver.getPeriodType(item);
				if (!XBRLItem.PeriodType.UNDEFINED_PERIOD_TYPE.equals(pt)) {
					if (!item.getPeriodType().equals(pt)) {
						// incompatible rule
						throw new XFxbrlfeConflictingAspectRules(getDocument());
					}
				}

				// Numeric elements get the default unit rule
				if (item.isNumeric()) {
					// A numeric item with no unit rule gets the default rule. A non-numeric item
					// with an explicit unit rule is a conflict. Otherwise it receives the no-unit
					// rule.
					if( unitAspectResolver == null ) {
						unitAspectResolver = new DefaultAspectRule(Aspects.UNIT, this, getDocument(), 0);
					}
				}
				// non numeric has no unit
				if (!item.isNumeric()) {
					if( unitAspectResolver != null ) {
						// conflict
						throw new XFxbrlfeConflictingAspectRules(getDocument());
					}
				}
				
				if( !item.isNumeric() && unitAspectResolver == null ) {
					unitAspectResolver = new UnitNoUnitAspectRule(this, getDocument());
				}
			}

		}
		
		/*
		 * Fill in rules that has not been indicated by the rule list. 
		 */
		if (entityIdentifierAspectResolver == null)
			entityIdentifierAspectResolver = new DefaultAspectRule(
					Aspects.ENTITYIDENTIFIER, this, getDocument(), 0);
		if (periodAspectResolver == null) {
			// fill in the default period behaviour
			periodAspectResolver = new DefaultAspectRule(Aspects.PERIOD, this, getDocument(), 0);
		}
		// Location always uses the default rule; nothing else in this class assigns it.
		if( locationResolver == null ) {
			locationResolver = new DefaultAspectRule(Aspects.LOCATION, this, getDocument(), 0);
		}
	}

	/**
	 * Get a collection of the aspects that the formula indicates
	 * 
	 * @return A reference to a Set interface cointaing all rules aspect
	 *         indicated
	 */
	public Set<Aspect> getAllAspectsIndicated() {
		// Returns the live set, so changes by the caller affect this formula.
		return allAspectsIndicated;
	}

	/**
	 * Compile the XPath expression at the <code>Filter</code> superinterface. 
	 * 
	 * Considering an XPath expression inside filters from a functional point of
	 * view, an user perceives that filters get the input fact and decides if it
	 * is selected or not. In this sense the filter has no tree access and does
	 * not returns other trees.
	 * 
	 * @throws XFValidationException 
	 * 
	 */
	private void checkXPathInFilters() throws XFValidationException {
		try {
			super.compileFilters();
		} catch (XFValidationException e) {
			// Any failure while compiling the filters is reported as a fact variable reference
			// that is not allowed, and the original exception is dropped.
			throw new XFxbrlveFactVariableReferenceNotAllowed();
		}
	}
	
	private void readDecimalsPrecision() throws XFValidationException {
		if (!precisionInformationRead) {
			Iterator iElements = getElements();
			// The first decimals or precision element wins; later ones are ignored.
			while (iElements.hasNext() && !precisionInformationRead) {
				XMLFragment xml = (XMLFragment) iElements.next();
				if (decimals.equals(xml.getNodeName())) {
					precisionFormat = XBRLNumber.ExactitudeMode.DECIMALS;
					precisionExpression = xml.getStringValue();
					precisionInformationRead = true;
				} else if (precision.equals(xml.getNodeName())) {
					precisionFormat = XBRLNumber.ExactitudeMode.PRECISION;
					precisionExpression = xml.getStringValue();
					precisionInformationRead = true;
				}
			}
			
			if ( precisionInformationRead ) {
				// The default "0" is not compiled; only an expression read from an element is.
				compileFormulaExpression(precisionExpression, true, true);
			}
			
			// Set even when no element was found, so the scan runs once per formula object.
			precisionInformationRead = true;
		}
	}

	private XBRLNumber.ExactitudeMode decimalsPrecisionFormat() {
		return precisionFormat;
	}

	/**
	 * Evaluated for each numeric fact in the current binding, so the value can depend on bound
	 * variables.
	 */
	private String decimalsPrecisionValue(XPathHelper helper) {
		return helper.evaluateNode(precisionExpression).getStringValue();
	}

	public TraceVariablesBind getTraceVariablesBind() {
		return bindVariablesInformation;
	}
	
	/**
	 * Evaluate this formula against the incoming instance document. Generate
	 * all facts computed by the formula if a valid context is provided
	 * for them. This is a facade method calling to <code>bindCycle</code> and
	 * <code>evaluateContext</code> methods eventually.
	 * 
	 * @param evaluationContext
	 *            xf model needed to evaluate variables. This information is
	 *            used to bind this formula's requirements.
	 * @param instance
	 *            the output instance; the facts generated by the formula are
	 *            included in it. A new one is created when null.
	 * @param processorContext
	 *            the evaluation context of the processor
	 * 
	 * @throws XFValidationException
	 *             throwed when a machine readable code is detected from the
	 *             formula specification being evaluated
	 */
	public XBRLInstance evaluateFormula(
			XBRLInstanceRootNode evaluationContext, XBRLInstance instance,
			XBRLEvaluationContext processorContext)
			throws XFValidationException {

		// save for later use
		this.evaluationContext = evaluationContext;
		
		// Cleared so a previous evaluation's trace is not returned for this one.
		bindVariablesInformation = null;

		// Tracing of used facts is opt-in. A missing property, or any value other than "true"
		// ignoring case, leaves it off.
		boolean setTraceValues = Boolean.parseBoolean(getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/RetainUsedFacts"));

		if( log.isTraceEnabled() ) {
			String label = getLabel();
			log.trace("Entering Evaluate formula '" + (label == null ? "(null) label" : label) + "' " +
				(getAspectModel() == XBRLVariablesHolder.ModelType.MODEL_DIMENSIONAL ? "using dimensional model" : "using non dimensional model") + " and " + (isImplicitFilter() ? "im" : "ex") + "plicit filtering");
		}

		try {
			XPathCompiler compiler = getFPXPathCompiler(
					getXPathNamespaceContext(), this, true);

			// declare formula variables to XPath context
			Collection<QName> declaredVariables = declareVariables(compiler, true, true, null);

			if( log.isTraceEnabled() ) {
				if( !declaredVariables.isEmpty() )  {
					log.trace("Declared variables: ");
					for(QName q : declaredVariables) {
						log.trace("  variable: " + q);
					}
					log.trace("End of declared variables: ");
				}
			}
			
			// The selector is loaded once per evaluation. Only its parameters are rebound on each
			// cycle.
			XPathSelector formulaSelector = functionExec.load();
			formulaSelector.setContextItem(evaluationContext.getDocument());

			
			XPathHelper helper = new XPathHelper(compiler, this, declaredVariables, this, processorContext);
			// The helper is visible to the processor only during this evaluation. The inner
			// finally removes it even when evaluation fails.
			getProcessor().setXPathHelper(helper);
			
			try {
			
				// Preconditions
				this.preparePreconditions(this);

				// Runs at least once, then repeats while the binding tree reports further
				// combinations. A failed bindCycle produces no fact, but the loop still checks for
				// more.
				do {
					Object computedValue = null;

					/* =========== bind the cycle ============ */
		
					if( log.isTraceEnabled()) log.trace("Executing bind cycle using controller");
					
					if (bindCycle(helper)) {
		
						getContainer().shouldStop();

						// set parameters from cycle

						if( log.isTraceEnabled()) log.trace("Binding variables to evaluated values");
						
						bindParameters(formulaSelector, requiredVariables);
						
						// The trace holder is created on the first successful binding only when
						// the property is set. Otherwise it stays null.
						if( bindVariablesInformation == null && setTraceValues ) {
							bindVariablesInformation = new TraceVariablesBind(evaluationContext.getDocument());
						}
						
						if( bindVariablesInformation != null ) {
							bindVariablesInformation.addAll(
								this.bindLastEvaluatedVariableValues(formulaSelector, requiredVariables, evaluationContext.getDocument()));
						} else {
							// Binding the last evaluated values is still needed without tracing;
							// only the returned list is dropped.
							this.bindLastEvaluatedVariableValues(formulaSelector, requiredVariables, evaluationContext.getDocument());
						}
						
						if( log.isTraceEnabled()) log.trace("Evaluating expression: " + this.getAttributeValue(value));
						
						XdmValue sequence = formulaSelector.evaluate();
						
						if( log.isTraceEnabled() ) log.trace("Expression evaluated: " + XMLTools.removeNamespaceDeclarations(sequence.toString()));
						
						// initialise the value
						if( sequence.size() > 1 ) {
							if( log.isTraceEnabled() ) log.trace("Evaluation result is not a singleton" );
							throw new XFxbrlfeNonSingletonOutputValue(this);
						}

						if( XMLTools.isEmpty(sequence)) {
							if( log.isTraceEnabled() ) log.trace("Evaluation result is null" );
							sequence = null;
						} 
						// A single non-atomic item is reduced to its first item. A node carrying
						// the nil attribute becomes a nil value. Any other node is replaced by its
						// typed value. If the typed value cannot be read, the evaluation fails
						// with that error.
						if( sequence != null && !( sequence instanceof XdmAtomicValue) ) {
							
							if( log.isTraceEnabled() ) log.trace("Evaluation is not an atomic value. Obtaining the atomic value from item" );
							sequence = sequence.itemAt(0);
							if( sequence instanceof XdmNode ) {
								if( log.isTraceEnabled() ) log.trace("value is a node, obtaining typed value" );
								// if it is a node, test if it has an attribute with local name nil in xsi namespace
								XdmSequenceIterator xsiNil = 
									((XdmNode)sequence).axisIterator(Axis.ATTRIBUTE,
										new net.sf.saxon.s9api.QName("http://www.w3.org/2001/XMLSchema-instance", "_rs__xsi:nil"));
								if( xsiNil.hasNext() ) {
									// if it has attribute nil in xsi namespace it should be interpreted as nil
									sequence = null;
								} else {
									try {
										sequence = ((XdmNode)sequence).getTypedValue();
									} catch (SaxonApiException e) {
										throw e;
									}
								}
							}
						}
						
						// value computed
						computedValue = sequence;
	
						/*
						 * Concept Aspect
						 */ 
						if( log.isTraceEnabled() ) log.trace("Evaluation of concept" );

						XMLElementDefinition concept = conceptAspectResolver.getConcept();
		
						if( log.isTraceEnabled() ) log.trace("Concept evaluated" );

						// The output instance is created only once a binding succeeds. If the
						// caller passes null and no cycle binds, null is returned.
						if( instance == null ) {
							if( log.isTraceEnabled() ) log.trace("Incoming instance is null, new instance document created");
							instance = new XBRLInstance(evaluationContext.getContainer());
						}

						/*
						 * Aspect location
						 */
						XBRLFactsList location = evaluateLocation(instance);

						// if it is an XBRL item
						if (concept instanceof XBRLItem) {
							
							if( log.isTraceEnabled() ) log.trace("concept fact is item, evaluating context");

							// create context
							XBRLContext context = evaluateContext(concept);

							// context can be null if entity identifier is null
							if (context != null) {
								XBRLUnit unit = null;

								// obtain unit when concept is numeric
								if (((XBRLItem) concept).isNumeric()) {
									if( log.isTraceEnabled() ) log.trace("concept is numeric, evaluating unit");
									unit = evaluateUnit();
									// The unit is resolved before the nil check, so a numeric
									// concept without a unit fails even when the computed value is
									// nil.
									if (unit == null) {
										throw new XFxbrlfeMissingUnitRule(this);
									}
								}

								try {
									if( log.isTraceEnabled() ) log.trace("Item created");
									
									XBRLFact fact = null;
									// generate the item
									if (computedValue != null) { // output value is not nil
										if (((XBRLItem) concept).isNumeric()) {
											// generate numeric fact
											if (((XBRLItem) concept).isFraction()) {
												// generate fraction
												fact = XBRLFact
														.createFractionItemInstance(
																location,
																(XBRLItem) concept,
																context,
																unit,
																null,
																null,
																true);
												fact.setValue((XdmValue) computedValue);
											} else {
												XBRLNumber.ExactitudeMode decimals = decimalsPrecisionFormat();
												int decimalsPrecisionValue = XBRLNumber.INF;
												// precisionFormat is only ever set to DECIMALS or
												// PRECISION in this class, so one branch always
												// replaces the initial value. Both branches parse
												// the same expression; only the mode passed as
												// decimals differs. With neither element present,
												// the expression "0" is used in PRECISION mode.
												switch (decimalsPrecisionFormat()) {
												case DECIMALS:
													if( log.isTraceEnabled() ) log.trace("Setting decimals attribute");
													decimalsPrecisionValue = XBRLFactNumeric
															.parseExactitudeValue(decimalsPrecisionValue(helper));
													break;
												case PRECISION:
													if( log.isTraceEnabled() ) log.trace("Setting precision attribute");
													decimalsPrecisionValue = XBRLFactNumeric
															.parseExactitudeValue(decimalsPrecisionValue(helper));
													break;
												}

												fact = XBRLFact
														.createNumericItemInstance(
																location,
																(XBRLItem) concept,
																context,
																unit,
																null,
																decimals,
																decimalsPrecisionValue,
																true);
												fact.setValue((XdmValue) computedValue);

											}
										} else {
											// generate non numeric fact
											fact = XBRLFact
													.createNonNumericItemInstance(
															location,
															(XBRLItem) concept,
															context,
															null, true);
											fact.setValue((XdmValue) computedValue);
										}
									} else {
										// Nil numeric facts get neither decimals nor precision:
										// the mode is null and the value is 0.
										if (((XBRLItem) concept).isNumeric()) {
											// generate nil numeric fact
											if (((XBRLItem) concept).isFraction()) {
												// generate fraction
												fact = XBRLFact
														.createFractionItemInstance(
																location,
																(XBRLItem) concept,
																context,
																unit,
																null,
																null,
																true);
											} else {
												// generate numeric fact
												fact = XBRLFact
														.createNumericItemInstance(
																location,
																(XBRLItem) concept,
																context,
																unit,
																null,
																null,
																0, true);
											}
										} else {
											// generate nill not numeric fact.
											fact = XBRLFact
													.createNonNumericItemInstance(
															location,
															(XBRLItem) concept,
															context,
															null, true);
										}
										// Nil output is marked as non-blank and nil.
										if( fact instanceof XBRLFactItem ) {
											if( log.isTraceEnabled() ) log.trace("Set item is not blank");
											((XBRLFactItem)fact).setBlank(false);
											fact.setNil(true);
										}
									}
									// save this fact as generated by this formula
									if( isEvaluatedForConsystencyAssertion() ) vGenetatedFacts.add(fact);
								} catch (XBRLRuntimeException e) {
									// A wrapped XFValidationException is unwrapped and rethrown. A
									// wrapped XBRLValidationException rethrows the wrapper. Any
									// other cause only loses this one fact, and the bind loop
									// continues.
									if( e.getCause() instanceof XFValidationException ) {
										throw (XFValidationException)e.getCause();
									}
									if( e.getCause() instanceof XBRLValidationException ) {
										throw e;
									}
									log.error("Cannot generate fact because of an XBRLRuntimeError:", e.getCause());
								}
							} else {
								// no context no fact item
								log.error("Context is null for something a fact item.");
							}
						} else if (concept instanceof XBRLTuple) {
							if( log.isTraceEnabled() ) log.trace("Concept fact is tuple");
							// generate fact tuple
							XBRLFact.createTupleInstance(location, (XBRLTuple) concept, true);
						}
					}

					// another cycle?
					if( log.isTraceEnabled()) log.trace("Checking for another bind cycle");
				} while (tree != null && tree.hasNext());
				
				if( log.isTraceEnabled()) log.trace("End of formula evaluation returning instance");

				// Reset only on normal return. On an exception the context remains set until the
				// next evaluation.
				this.evaluationContext = null;
				return instance;
			} finally {
				getProcessor().setXPathHelper(null);
			}
		} catch (SaxonApiException exception) {
			
			if( log.isTraceEnabled() ) log.trace("SaxonApiException received");
			
			// Only XPath errors become XFValidationException, with the formula label, declaring
			// file and expression added. Anything else becomes an unchecked RuntimeException.
			if (exception.getCause() instanceof XPathException) {
				if( log.isTraceEnabled() ) log.trace("Cause is XPathException. fired as XFValidationException");
				XFValidationException xfe = new XFValidationException((XPathException)exception.getCause());
				xfe.addPrefixMessage("During evaluation of formula '"+getLabel()+"' the following exception was thrown:");
				xfe.addSuffixMessage("The formula is declared in file "+ getContainer().getRelativeURI(getContainerDocumentURI()) + " the formula expression is " + expression);
				throw xfe;
			}
			if( log.isTraceEnabled() ) log.trace("Fired as RuntimeException");
			throw new RuntimeException(
					"SaxonApiException during formula execution.", exception);
		} finally {
			// clear variables information
			if( tree != null ) {
				// The binding tree and the implicit filter optimizer are reset on every exit, so
				// the next evaluation starts from a fresh binding state.
				tree.reset();
				tree = null;
			}
			
			XFIImplicitFilterOptimizer imf = getXFIImplicitFilterOptimizer();
			if (imf != null) {
				imf.reset();
				imf.clear();
			}
		}
	}

	private boolean isEvaluatedForConsystencyAssertion() {
		return executionTarget == ExecutionTargetType.CONSISTENCYCHECK; 
	}

	private XBRLFactsList evaluateLocation(XBRLInstance instance) {
		return locationResolver.getLocation(instance);
	}

	private XBRLUnit evaluateUnit() throws XFValidationException {

		// For tuples and non-static concepts no unit rule is filled in statically, so the default
		// is created on first use.
		if( unitAspectResolver == null ) {
			// default behaviour
			unitAspectResolver = new DefaultAspectRule(Aspects.UNIT, this, getDocument(), 0);
		}
		
		XBRLUnit resolvedValue = unitAspectResolver.getUnit();
		// Each fact receives a clone of the resolved unit rather than the resolver's instance.
		return resolvedValue == null ? null : resolvedValue.clone();
	}

	/**
	 * Create a <b>new</b> context reusing as much as possible information of
	 * the last generated context.
	 * 
	 * @param concept the concept of the fact being generated
	 * @return the new context, or null when there is no entity or no period
	 * @throws XFValidationException 
	 */
	private XBRLContext evaluateContext(XMLElementDefinition concept) throws XFValidationException {

		XBRLEntity entity = entityIdentifierAspectResolver.getEntity();
		XBRLContext lastEvaluatedContext = entityIdentifierAspectResolver.getLastEvaluatedContext();
		// The last evaluated context is read before this reset because the reset discards it. The
		// reset comes before the null-entity return, so every bind cycle starts without a context
		// left over from the previous one.
		entityIdentifierAspectResolver.resetLastEvaluated();
		
		// no entity identifier, no context
		if ( entity == null ) return null;
		
		entity = entity.clone();
		XBRLPeriod period = periodAspectResolver.getPeriod();
		if (period == null) return null; // No period nothing to do
		period = period.clone();
		XBRLContext context = lastEvaluatedContext == null ? null : lastEvaluatedContext.clone();
		FContext fcontext = null;
		
		if (getAspectModel() == XBRLVariablesHolder.ModelType.MODEL_NON_DIMENSIONAL) {
			// Index 3 of FContext is the segment and index 4 the scenario, the same numbers
			// checkAspects passes to addRule. Under implicit filtering, a cover aspect filter on
			// the complete segment or scenario of any bindable variable causes that part to be
			// dropped from the copied context before the rule sets run.
			boolean covered3 = false, covered4 = false;
			if (isImplicitFilter()) {
				// find if there is some covered scenario or segment rule
				Iterator iVariables = getBindableVariableNames().iterator();
				while (iVariables.hasNext()) {
					for (XBRLFilterUse fav : getVariableResource(
							XMLTools.javaxQName((net.sf.saxon.s9api.QName) iVariables.next()))
							.getFilters(Aspects.COMPLETESEGMENT)) {
						if (fav.isCover()
								&& (fav.getFilter() instanceof XBRLAspectCoverFilter)) {
							covered3 = true;
							// This break leaves only the filter loop. The remaining variables are
							// still visited, but the flag never goes back to false.
							break;
						}
					}
				}
	
				iVariables = getBindableVariableNames().iterator();
				while (iVariables.hasNext()) {
					for (XBRLFilterUse fav : getVariableResource(
							XMLTools.javaxQName((net.sf.saxon.s9api.QName) iVariables.next()))
							.getFilters(Aspects.COMPLETESCENARIO)) {
						if (fav.isCover() && (fav.getFilter() instanceof XBRLAspectCoverFilter)) {
							covered4 = true;
							break;
						}
					}
				}
			}
			
			fcontext = copyContext(concept, context);
			
			if (covered4)
				fcontext.unsetXBRLScenario((XBRLScenario) fcontext.getXBRLContext(4));
			
			if (covered3)
				fcontext.unsetXBRLSegment((XBRLSegment) fcontext.getXBRLContext(3));
						
			if (completeScenarioResolver != null)
				completeScenarioResolver.getScenario(fcontext);
			
			if (completeSegmentResolver != null)
				completeSegmentResolver.getSegment(fcontext);
		} else {
			if (false) {
				fcontext = new FContext(concept);
			} else {
				fcontext = copyContext(concept, context);
			}
			if (nonXDTScenarioResolver != null)
				nonXDTScenarioResolver.getScenario(fcontext);

			if (nonXDTSegmentResolver != null)
				nonXDTSegmentResolver.getSegment(fcontext);

			// Every dimension found in any context of the instance under evaluation, or named by a
			// rule, is resolved. When several rules name the same dimension, each of them resolves
			// it in turn. A dimension with no rule goes to a default rule.
			if (dimensionResolver != null) {
				HashSet<QName> dimensions = new HashSet<QName>();
				// This scans every context of the instance under evaluation for each generated
				// fact, so the cost grows with the number of contexts.
				dimensions.addAll(instanceDimensions());
				dimensions.addAll(dimensionResolver.getDimensions());
				Iterator<QName> iDimensions = dimensions.iterator();
				while (iDimensions.hasNext()) {
					QName q = iDimensions.next();
					boolean testDefaultDimensionRule = true;
					Iterator<DimensionAspectInterface> iDimensionAspectRules = dimensionResolver.iterator();
					while (iDimensionAspectRules.hasNext()) {
						DimensionAspectInterface rule = iDimensionAspectRules.next();
						if (q.equals(rule.getDimension())) {
							rule.resolve(concept, fcontext, q);
							testDefaultDimensionRule = false;
						}
					}
					if (testDefaultDimensionRule) {
						DefaultAspectRule defaultDimension = new DefaultAspectRule(Aspects.DIMENSION, this, getDocument(), -1);
						try {
							defaultDimension.resolve(concept, fcontext, q);
						} catch (XFxbrlfeUndefinedSAV e) {
							fcontext.removeDim(q);
						}
					}
				}
			}
		}

		// The segment is attached to the entity, and the scenario is passed separately. A new
		// XBRLContext is built on every call.
		entity.setSegment((XBRLSegment) fcontext.getXBRLContext(3));

		XBRLScenario xbrlScenario = (XBRLScenario) fcontext.getXBRLContext(4);
		context = new XBRLContext(getContainer(), entity, period, xbrlScenario);
		return context;
	}

	Collection<QName> getDimensionsInRules() {
		HashSet<QName> hashSet = new HashSet<QName>();		
		if( dimensionResolver != null ) {
			hashSet.addAll(dimensionResolver.getDimensions());
		}
		return hashSet;
	}

	/**
	 * Obtain all dimensions indicated in the instance being evaluated
	 *
	 * @return A collection of the dimensions used in the contexts of the instance document
	 */
	private Collection<? extends QName> instanceDimensions() {
		HashSet<QName> hashSet = new HashSet<QName>();

		// obtantion of all contexts in the instance document
		Iterator iContexts = getProcessor().getContainer().getUnderEvaluationInstance().getInstanceRootNode().getContexts();
		while (iContexts.hasNext()) {
			XBRLContext context = (XBRLContext) iContexts.next();
			// No concept is passed because this FContext is only used to read dimensions.
			FContext tmp = new FContext(null, context);
			hashSet.addAll(tmp.getDimensions());
		}

		return hashSet;
	}

	private FContext copyContext(XMLElementDefinition concept,
			XBRLContext context) {
		FContext fcontext = null;
		// if it is a valid instance, use a copy prepared for dimensional model
		if (context != null) {
			fcontext = new FContext(concept, context);
		} else {
			fcontext = new FContext(concept);
		}
		return fcontext;
	}
	
	@Override
	public XMLFragment getEvaluationContext() {
		return evaluationContext;
	}


	
	/**
	 * Consistency Assertions
	 * 
	 * <i>... A given fact is considered to originate from the formula if there
	 * exists a sequence of assertions starting with the fact and ending with a
	 * formula where each assertion contains the previous one....</i>
	 * 
	 * @return true if and only if this formula is the source of fact.
	 */
	public boolean isTheSourceOf(XBRLFact fact) {
		// Requires the CONSISTENCYCHECK target. With any other target the list is null.
		return this.vGenetatedFacts.contains(fact);
	}

	@Override
	public void clear() throws Throwable {
		if( vGenetatedFacts != null ) {
			vGenetatedFacts.clear();
			vGenetatedFacts = null;
		}
		
		if( functionExec != null ) {
			functionExec = null;
		}
		
		if( allAspectsIndicated != null ) {
			allAspectsIndicated.clear();
			allAspectsIndicated = null;
		}
		
		if( completeScenarioResolver != null ) {
			completeScenarioResolver = null;
		}
		
		if( completeSegmentResolver != null ) {
			completeSegmentResolver = null;
		}
		
		if( conceptAspectResolver != null ) {
			conceptAspectResolver = null;
		}
		
		if( dimensionResolver != null ) {
			dimensionResolver = null;
		}
		
		// The last evaluated context is dropped before the resolver is released.
		if( entityIdentifierAspectResolver != null ) {
			entityIdentifierAspectResolver.resetLastEvaluated();
			entityIdentifierAspectResolver = null;
		}
		
		if( locationResolver != null ) {
			locationResolver = null;
		}
		
		if( periodAspectResolver != null ) {
			periodAspectResolver = null;
		}
		
		super.clear();
	}

}
