/*
 * Builds, compiles and evaluates the XPath selection of instance facts for a fact variable,
 * keeping separate data for each variable set in a map keyed by the variables holder.
 * checkVariable composes either facts-in-instance or non-nil-facts-in-instance with a predicate
 * made from the variable's non-cover filters, compiles it, collects the variables it and the
 * filters need, and reads the fallback expression. Later lookups use the processor's
 * under-evaluation variable set, so they need checkVariable to have run for that set first.
 * evaluateValue runs rawEvaluateValue, which may reuse a cached result, and substitutes the
 * fallback value when the selection is empty. matcheable compares fact nodes aspect by aspect
 * against the first one.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.aspects.tests.XFCompleteScenarioAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFCompleteSegmentAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFConceptAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFDimensionsTestController;
import com.elbeno.xbrl.om.formula.aspects.tests.XFEntityAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFLocationAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFNonXDTScenarioAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFNonXDTSegmentAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFPeriodAspectTest;
import com.elbeno.xbrl.om.formula.aspects.tests.XFUnitAspectTest;
import com.elbeno.xbrl.om.formula.errors.XBRLFormulaInconsistencyOnFactVariable;
import com.elbeno.xbrl.om.formula.errors.XFRuntimeException;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlcrfeInvalidConceptRelationParameters;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveFallbackValueVariableReferenceNotAllowed;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveUnresolvedDependency;
import com.elbeno.xbrl.om.formula.filters.XBRLAspectCoverFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLFormulaFilter;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidConceptRelationParameters;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

public class XBRLVariableFact extends XBRLVariableResource {
	/**
	 * Qualified name of the element this resource class models.
	 */
	public static final QName resourceName = new QName("http://xbrl.org/2008/variable", "factVariable", "variable");
	private static final long serialVersionUID = 18514066647215240L;

	/**
	 * Unqualified attribute names read from the variable's element by checkVariable, isMatches and
	 * readFbExecutable.
	 */
	public static final QName nils = new QName("nils");
	public static final QName matches = new QName("matches");
	public static final QName fallbackValue = new QName("fallbackValue");

	/**
	 * Everything computed for one variable set: the aspects covered at variable level, the
	 * deduplicated and sorted filter list, the variables referenced by the expression and those
	 * needed by filters, the compiled selection, and the last evaluation when it may be reused.
	 */
	private static class VariableData {
		private Set<Aspect> allCoveredAspects = new HashSet<Aspect>();
		private List<XBRLFilterUse> vFilters = null;
		private Set<QName> requiredVariables = new LinkedHashSet<QName>();
		private Set<QName> extraRequiredVariables = new LinkedHashSet<QName>();
		private String expression = null;
		private XPathExecutable executable = null;
		private Evaluation evaluationCache = null;
		/**
		 * Set by rawEvaluateValue only; it turns true when every bound variable is a parameter and
		 * the set has no relative filters.
		 */
		private boolean bCanBeCached = false;
		
		/**
		 * Releases the filter list, aspect set, variable sets and executable; expression,
		 * evaluationCache and bCanBeCached keep their values.
		 */
		private void clear() {
			extraRequiredVariables.clear();
			
			if (vFilters != null) {
				vFilters.clear();
				vFilters = null;
			}

			allCoveredAspects.clear();
			requiredVariables.clear();
			
			executable = null;
		}
	}
	
	/**
	 * One entry per variable set; each checkVariable call for a set replaces its previous entry
	 * with a fresh VariableData.
	 */
	private transient Map<XBRLVariablesHolder, VariableData> variableDataBySet = new HashMap<XBRLVariablesHolder, VariableData>();

	// Cache for the Fallback Value
	private XdmValue fbCache = null;
	/**
	 * Three states: null means the fallback must be evaluated, true means fbCache can be returned
	 * as is, false means it is recomputed on each call because it depends on variables.
	 */
	private Boolean bFbCacheable = null;
	// Set to true when the last evaluation used the Fallback Value as the value of the variable
	private boolean bOverrideBindAsSequende = false;

	/**
	 * Stays null until readFbExecutable finds a fallbackValue attribute; fallbackValue and
	 * bindAsEmpty use null as the sign that the attribute has not been read.
	 */
	private Set<QName> fbRequiredVariables = null;
	private XPathExecutable fbExecutable = null;

	/**
	 * The type is set after the superclass constructor so it is not overwritten by it.
	 */
	public XBRLVariableFact(XBRLFormulaProcessor processor, XBRLResource resource) throws XFValidationException {
		super(processor, resource);
		variableType = XBRLVariableType.FACT;
	}
   
	/**
	 * Returns true when the fallback value has been bound as the value of the variable,
	 * otherwise the decision is taken by the superclass.
	 */
	@Override
	public boolean isBindAsSequence() {
		if (bOverrideBindAsSequende) {
			return true;
		}
		return super.isBindAsSequence();
	}

	/**
	 * Returns false only when a filter declared on the variable throws XFRuntimeException caused
	 * by an unresolved dependency while collecting variables; other XFRuntimeExceptions from those
	 * filters are caught and ignored, and the loop continues.
	 */
	@Override
	public boolean checkVariable(XBRLVariablesHolder evalVars, QName varName, Collection<net.sf.saxon.s9api.QName> usedNativeVars) throws XFValidationException {

		// Data of this variable for the given variable set
		VariableData vData = new VariableData();
		// Registered before the filters are read because readFilters looks up the same
		// VariableData through this map.
		variableDataBySet.put(evalVars, vData);

		StringBuilder expr = new StringBuilder();
		// Defaults to false when the attribute is absent; parseBoolean yields true only for "true"
		// in any case, so a value such as "1" also gives false.
		boolean nils = false;
		String sNils = this.getAttributeValue(XBRLVariableFact.nils);
		if (sNils != null) {
			nils = Boolean.parseBoolean(sNils);
		}
		
		if (nils) {
			expr.append("xfi:facts-in-instance(/xbrli:xbrl)");
		} else {
			expr.append("xfi:non-nil-facts-in-instance(/xbrli:xbrl)");
		}
		
		//  Load the filters of the variable if they have not been read yet
		if (vData.vFilters == null) {
			// vData was just created with vFilters null, so this branch is always taken and fills
			// vData.vFilters.
			readFilters(evalVars);
		}

		StringBuilder predicate = new StringBuilder();
		// Aspect cover filters add no XPath term; they act only on coverage during readFilters.
		for (XBRLFilterUse fu: vData.vFilters) {
			if (fu.getFilter() instanceof XBRLAspectCoverFilter) {
				continue;
			}
			// Terms are joined with "and"; for a filter A and a complemented filter B the result
			// is "[(A) and fn:not(B)]".
			if (predicate.length()>0) predicate.append(" and ");
			String s = fu.getFilter().getXPathTerm(evalVars.getBindableVariableNames());
			if (fu.isComplement()) {
				predicate.append("fn:not(" + s + ")");
			} else {
				predicate.append("(" + s + ")");
			}
		}
		// With no term the expression selects every (non-nil) fact of the instance without a
		// predicate.
		if (predicate.length()>0) {
			expr.append("[");
			expr.append(predicate);
			expr.append("]");
		}
		vData.expression = expr.toString();

		if (log.isTraceEnabled()) log.trace("Variable XPath Expression: " + vData.expression);
		// Compilation also fills requiredVariables with the variables the expression references,
		// which rawEvaluateValue later binds.
		vData.executable = compileExpressionAndCollectRequiredVariables(evalVars, varName, vData.expression, vData.requiredVariables);

		// Collect from Filters the required variables. This property eventually will be used at variable evaluation processing
		for (XBRLFilterUse fu: evalVars.getFilters()) {
			// Filters of the variable set are collected too, into extraRequiredVariables, which
			// getVariablesRequired merges with the expression's variables.
			fu.getFilter().collectVariables(vData.extraRequiredVariables, usedNativeVars);
		}
		// But also the variables required by the filters defined at the variable
		for (XBRLFilterUse fu: vData.vFilters) {
			try {
				fu.getFilter().collectVariables(vData.extraRequiredVariables, usedNativeVars);
			} catch (XFRuntimeException ex) {
				if (ex.getCause() instanceof XFxbrlveUnresolvedDependency) {
					// On this early return the VariableData stays registered with its compiled
					// expression, and the fallback expression is not read.
					return false;
				}
			}
		}
		
		// -----------------------------------------------------
		// FALLBACK VALUE
		// Read and logic checks
		// -----------------------------------------------------
		readFbExecutable(evalVars);

		// Reached once the fallback expression, if declared, compiled and referenced no fact or
		// general variable, since readFbExecutable throws in that case.
		return true;
	}
	
	/**
	 * Absent attribute means false; the same parseBoolean rule as for nils applies.
	 */
	public boolean isMatches() {
		boolean matches = false;
		String sMatches = this.getAttributeValue(XBRLVariableFact.matches);
		if (sMatches != null) {
			matches = Boolean.parseBoolean(sMatches);
		}
		return matches;
	}

	/**
	 * Uses the data of the processor's current variable set, binds only the required variables
	 * found in requiredVars, and evaluates against the document of root; Saxon errors are reported
	 * as warnings or turned into validation or runtime exceptions as described below.
	 */
	@Override
	public Evaluation rawEvaluateValue(XMLFragment root, Collection<XBRLVariableResourceUse> requiredVars) throws XFValidationException {

		XBRLVariablesHolder xvh = getProcessor().getUnderEvaluationVariableSet();
		VariableData vData = variableDataBySet.get(xvh);
		
		try {
            if (log.isTraceEnabled()) log.trace("Evaluating XPath2 expression: " + vData.expression);

			Evaluation result = vData.evaluationCache;
			// A clone is returned so callers may change the result without touching the cached
			// copy.
			if (vData.bCanBeCached && result != null) {
				return result.clone();
			}

			XPathSelector selector = vData.executable.load();

			// Stays true only if every variable that gets bound is a parameter.
			boolean onlyParameters = true;
			// Example: required {p} where p is a parameter makes the result cacheable unless
			// relative filters exist; required {v} where v is a fact variable sets onlyParameters
			// to false and leaves bCanBeCached unchanged.
			if (! vData.requiredVariables.isEmpty()) {
				for (XBRLVariableResourceUse use : requiredVars) {
					if (vData.requiredVariables.contains(use.getVariableName())) {
						selector.setVariable(use.getVariableS9APIQName(), use.getLastEvaluatedValue(this, requiredVars));
						if (use.getVariableResource().getVariableType() != XBRLVariableType.PARAMETER) {
							onlyParameters = false;
						}
					}
				}
				// When a non-parameter was bound, bCanBeCached keeps whatever value it had before.
				if (onlyParameters) {
					vData.bCanBeCached = ! hasRelativeFilters(xvh);
				}
			} else {
				vData.bCanBeCached = ! hasRelativeFilters(xvh);
			}

			// Fija el punto de partida en la navegación del XPath
			selector.setContextItem(root.getDocument());
			selector.setURIResolver(getContainer().getDTSURIResolver());
			result = new Evaluation();
			result.value = selector.evaluate();
			// An empty result is recognised by identity with the empty-sequence singleton.
			result.bEvaluated = (result.value != XdmEmptySequence.getInstance());

			// The cache stores its own clone, independent of the returned object.
			if (vData.bCanBeCached) {
				vData.evaluationCache = result.clone();
			}
			return result;
		} catch (SaxonApiException ex) {
			if (log.isTraceEnabled()) log.trace("SaxonApiException during XPath evaluation");
			// With this property set to "warning", XPath errors are logged as inconsistencies and
			// the variable yields an empty, unevaluated result instead of an exception.
			String levelOfExceptionsAsWarning = this.getProcessor().getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/LevelOfExceptionsInsideFilterXPathExpressions");
			if ("warning".equals(levelOfExceptionsAsWarning) ) {
				XBRLValidationReport vReport = getProcessor().getValidationReport();
				// Both branches behave alike, so under the warning level any XPathException cause
				// returns the empty result; other causes fall through to the checks below.
				if (ex.getCause() instanceof XPathException && ((XPathException)ex.getCause()).getErrorCodeLocalPart() != null) {
					XPathException xpex = (XPathException)ex.getCause();
					if (log.isTraceEnabled()) {
						log.trace("fired " + xpex.getClass().getCanonicalName() + " Exception");
						log.trace("Exception message: " + xpex.getMessage());
					}

					XFValidationException err = new XFValidationException(xpex);
					err.addPrefixMessage("During evaluation of fact variable '" + getLabel() + "' the following XPath exception was thrown:");
					err.addSuffixMessage("The variable is declared in file " + getContainer().getRelativeURI(getContainerDocumentURI()) + " the evaluation expression is " + vData.expression);
					vReport.addInconsistency(new XBRLFormulaInconsistencyOnFactVariable(err, "XPath error during evaluation of XPath filter expression raised as warning"));
					Evaluation result = new Evaluation();
			    	result.bEvaluated = false;
			    	result.value = XdmEmptySequence.getInstance();
			    	return result;
				} else if (ex.getCause() instanceof XPathException) {
					XPathException xpex = (XPathException)ex.getCause();
					if (log.isTraceEnabled()) {
						log.trace("fired " + xpex.getClass().getCanonicalName() + " Exception");
						log.trace("Exception message: " + xpex.getMessage());
					}

					XFValidationException err = new XFValidationException(xpex);
					err.addPrefixMessage("During evaluation of fact variable '" + getLabel() + "' the following XPath exception was thrown:");
					err.addSuffixMessage("The variable is declared in file " + getContainer().getRelativeURI(getContainerDocumentURI()) + " the evaluation expression is " + vData.expression);
					vReport.addInconsistency(new XBRLFormulaInconsistencyOnFactVariable(err, "XPath error during evaluation of XPath filter expression raised as warning"));
					Evaluation result = new Evaluation();
			    	result.bEvaluated = false;
			    	result.value = XdmEmptySequence.getInstance();
			    	return result;
				}
			}
			// An invalid concept relation parameters error is converted to its xbrlcrfe
			// counterpart, with the variable label, file and expression added.
			if (ex.getCause() instanceof XFIEInvalidConceptRelationParameters) {
				XFIEInvalidConceptRelationParameters xpex = (XFIEInvalidConceptRelationParameters)ex.getCause();
				if (log.isTraceEnabled()) {
					log.trace("fired " + xpex.getClass().getCanonicalName() + " Exception");
					log.trace("Exception message: " + xpex.getMessage());
				}
				// Encapsulo sin imprimir el stack trace
				XFxbrlcrfeInvalidConceptRelationParameters neCaught = new XFxbrlcrfeInvalidConceptRelationParameters(xpex);
				neCaught.addPrefixMessage("During evaluation of fact variable '" + getLabel() + "' the following XPath exception was thrown:");
				neCaught.addSuffixMessage("The variable is declared in file " + getContainer().getRelativeURI(getContainerDocumentURI()) + " the evaluation expression is " + vData.expression);
				throw neCaught;
			} else if (ex.getCause() instanceof XPathException && ((XPathException)ex.getCause()).getErrorCodeLocalPart() != null) {
				XPathException xpex = (XPathException)ex.getCause();
				if (log.isTraceEnabled()) {
					log.trace("fired " + xpex.getClass().getCanonicalName() + " Exception");
					log.trace("Exception message: " + xpex.getMessage());
				}

				XFValidationException err = new XFValidationException(xpex);
				err.addPrefixMessage("During evaluation of fact variable '" + getLabel() + "' the following XPath exception was thrown:");
				err.addSuffixMessage("The variable is declared in file " + getContainer().getRelativeURI(getContainerDocumentURI()) + " the evaluation expression is " + vData.expression);
				throw err;
			} else if (ex.getCause() instanceof XPathException) {
				XPathException xpex = (XPathException)ex.getCause();
				if (log.isTraceEnabled()) {
					log.trace("fired " + xpex.getClass().getCanonicalName() + " Exception");
					log.trace("Exception message: " + xpex.getMessage());
				}

				// Recupera la XFValidationException original encapsulada en la XPathException y la re-plantea;
				// una InterruptedException encapsulada se re-plantea como XFRuntimeException.
				Throwable encapsulated = xpex.getException();
				XFValidationException err = null;
				if (encapsulated instanceof XFValidationException) {
					err = (XFValidationException)encapsulated;
				} else {
					// An interrupted evaluation is propagated as a runtime exception rather than
					// as a validation error.
					if (encapsulated instanceof InterruptedException) {
						throw new XFRuntimeException(encapsulated);
					}
					err = new XFValidationException(xpex);
				}
				err.addPrefixMessage("During evaluation of fact variable '" + getLabel() + "' the following XPath exception was thrown:");
				err.addSuffixMessage("The variable is declared in file " + getContainer().getRelativeURI(getContainerDocumentURI()) + " the evaluation expression is " + vData.expression);
				throw err;
			}
			// Any other cause ends as a runtime exception holding the Saxon exception.
			throw new XFRuntimeException("During XPath evaluation of Fact Variable, an uncontrolled SaxonApiException occurred", ex);
		} catch (Exception ex) {
			// Exceptions thrown from the SaxonApiException handler above are not caught here; this
			// handler only sees other exceptions from the try block, such as those from binding
			// variables, and prints a stack trace except for concurrent modification and
			// XFRuntimeException.
			if (! (ex instanceof ConcurrentModificationException || ex instanceof XFRuntimeException))  {
				ex.printStackTrace();
			}
			throw new XFRuntimeException("During XPath evaluation of Fact Variable, an uncontrolled Exception occurred", ex);
		}
	}

	@Override
	public Evaluation evaluateValue(XMLFragment root, Collection<XBRLVariableResourceUse> requiredVars, XBRLVariableSetResource varSet) throws XFValidationException {

		Evaluation result = rawEvaluateValue(root, requiredVars);
		
		// Reset on every evaluation so a fallback binding from an earlier evaluation does not make
		// isBindAsSequence return true now.
		bOverrideBindAsSequende = false;
		if (result.value == XdmEmptySequence.getInstance()) {
			if (log.isTraceEnabled()) log.trace("Return value is the empty sequence");

			// A null fallback means no fallbackValue attribute exists.
			XdmValue value = fallbackValue(varSet);
			if (log.isTraceEnabled()) log.trace("Fallback value is " + value);
			// null means no fallback is declared, so the variable stays
			// unevaluated.
			if (value == null) {
    			if (log.isTraceEnabled()) log.trace("Marked as not evaluated");
				result.bEvaluated = false;
			} else {
				if (log.isTraceEnabled()) log.trace("Marked as evaluated, value is the fallback value");
				result.bEvaluated = true;
				// The fallback value is bound as a sequence, which isBindAsSequence reports.
				bOverrideBindAsSequende = true;
				result.value = value;
			}
		} else {
			if (log.isTraceEnabled()) log.trace("Marked as evaluated");
			result.bEvaluated = true;
		}
		
		if (log.isTraceEnabled()) log.trace("Evaluated value returned");
		
		return result;
	}

	@Override
	public void reset() {
		XBRLVariablesHolder xvh = getProcessor().getUnderEvaluationVariableSet();
		VariableData current = variableDataBySet.get(xvh);
		current.evaluationCache = null;
	}
	
	@Override
	public void clear() throws Throwable {
		for (VariableData vData: variableDataBySet.values()) {
			vData.clear();
		}
		variableDataBySet.clear();

		// With fbRequiredVariables null the next fallbackValue or bindAsEmpty call re-reads the
		// attribute; fbExecutable, fbCache and bFbCacheable are kept.
		if (fbRequiredVariables != null) {
			fbRequiredVariables.clear();
			fbRequiredVariables = null;
		}
		
		super.clear();
	}

	/**
	 * Example: a fallback of "0" references no variable, so it is evaluated once and later calls
	 * return fbCache; a fallback using parameter $p is re-evaluated on every call. Without a
	 * fallbackValue attribute null is returned and, being marked cacheable, later calls return
	 * fbCache, which is null when nothing was evaluated before.
	 */
	public synchronized XdmValue fallbackValue(XBRLVariablesHolder varSet) throws XFValidationException {
		try {
			if (bFbCacheable != null && bFbCacheable) {
				return fbCache;
			} else {
				if (fbRequiredVariables == null) {
					if (!readFbExecutable(varSet)) {
						bFbCacheable = true;
						return null;
					}
				}
				// Cacheable exactly when the fallback expression references no variable.
				bFbCacheable = fbRequiredVariables.isEmpty();

				XPathSelector selector = fbExecutable.load();
				for (QName varName: fbRequiredVariables) {
					selector.setVariable(XMLTools.saxonQName(varName), varSet.getVariableValue(varName));
				}
				// The context item is only set when an instance is under evaluation.
				if (getProcessor().getContainer().getUnderEvaluationInstance() != null) {
					selector.setContextItem(getProcessor().getContainer().getUnderEvaluationInstance().getDocument());
				}
				fbCache = selector.evaluate();
				return fbCache;
			}
		} catch (SaxonApiException ex) {
			// A Saxon error is raised to the caller, and the value is not kept as cacheable.
			bFbCacheable = null;
			if (ex.getCause() instanceof XPathException) {
				throw new XFValidationException((XPathException) ex.getCause());
			}
			throw new XFRuntimeException("During XPath evaluation of the fallback value of Fact Variable, a SaxonApiException occurred", ex);
		}
	}
	
	/**
	 * True when the fallback evaluates to the empty sequence; false when no fallback is declared.
	 */
	public boolean bindAsEmpty(XBRLVariablesHolder varSet) throws XFValidationException {
		if (fbRequiredVariables == null) {
			if (!readFbExecutable(varSet)) {
				return false;
			}
		}

		return (fallbackValue(varSet) == XdmEmptySequence.getInstance());
	}

	/**
	 * Returns false, leaving fbRequiredVariables untouched, when there is no fallbackValue
	 * attribute; otherwise compiles it with no variable name and fills fbRequiredVariables.
	 */
	private boolean readFbExecutable(XBRLVariablesHolder varSet) throws XFValidationException {
		String fbExpression = getAttributeValue(XBRLVariableFact.fallbackValue);
		if (fbExpression == null) { 
			return false;
		} else {
			fbRequiredVariables = new LinkedHashSet<QName>();
			fbExecutable = compileExpressionAndCollectRequiredVariables(varSet, null, fbExpression, fbRequiredVariables);

			// The fallback value may not refer to fact variables or general variables
			for (QName varName : fbRequiredVariables) {
				// Referencing a fact or general variable throws; parameters and other kinds of
				// variable are accepted.
				XBRLVariableFormulaEvaluable varElement = varSet.getVariableResource(varName);
				if (varElement instanceof XBRLVariableFact || varElement instanceof XBRLVariableGeneral) {
					throw new XFxbrlveFallbackValueVariableReferenceNotAllowed();
				}
			}
		}
		
		return true;
	}
	
	@Override
	protected void readFilters(XBRLVariablesHolder xvh) throws XFValidationException {
		super.readFilters(xvh);

		// Collect each filter of the variable once and track the aspects it covers
		VariableData vData = variableDataBySet.get(xvh);
		vData.vFilters = new Vector<XBRLFilterUse>();
		// A filter reached through several aspects is added once, with the use found first.
		Set<XBRLFormulaFilter> reachedFilters = new HashSet<XBRLFormulaFilter>();
		for (Aspect aspect: getKeysAspectsFiltered()) {
			for (XBRLFilterUse fu : getFilters(aspect)) {
				if (! reachedFilters.contains(fu.getFilter())) {
					vData.vFilters.add(fu);
					if (log.isTraceEnabled()) log.trace("Filter label=" + fu.getFilter().getLabel() + " Cover=" + fu.isCover() + " Aspects=" + Aspects.getAspectsText(fu.getAspect(), fu.getFilter()));
					// Cover uses add their aspects and non-cover uses remove them, in iteration
					// order; e.g. a cover use of concept followed by a non-cover use of concept
					// leaves concept uncovered.
					if (fu.isCover()) {
						for (Aspect ma: fu.getAspect()) {
							vData.allCoveredAspects.add(ma);
						}
					} else {
						for (Aspect ma: fu.getAspect()) {
							vData.allCoveredAspects.remove(ma);
						}
					}
					reachedFilters.add(fu.getFilter());
				}
			}
		}

		// Sorted by the natural order of XBRLFilterUse before aspect cover filters run and before
		// checkVariable builds the predicate from this order.
		Collections.sort(vData.vFilters);

		for (XBRLFilterUse fu : vData.vFilters) {
			XBRLFormulaFilter filter = fu.getFilter();
			// Aspect cover filters receive the full coverage set and filter list and may change
			// them.
			if (filter instanceof XBRLAspectCoverFilter) {
				((XBRLAspectCoverFilter)filter).processFilters(vData.allCoveredAspects, vData.vFilters, fu.isCover());
			}
		}

		if (log.isTraceEnabled()) log.trace("Aspects Covered at the variable level: " + Aspects.getAspectsText(vData.allCoveredAspects, null));
	}

	/**
	 * Uses the current variable set of the processor.
	 */
	public boolean isCoveredAspect(Aspect aspect) {
		XBRLVariablesHolder xvh = getProcessor().getUnderEvaluationVariableSet();
		return variableDataBySet.get(xvh).allCoveredAspects.contains(aspect);
	}

	/**
	 * Returns the stored set itself, so changes made by callers alter the variable's coverage.
	 */
	public Set<Aspect> getCoveredAspects(XBRLVariablesHolder xvh) {
		return variableDataBySet.get(xvh).allCoveredAspects;
	}

	public boolean isUncovered(Aspect aspect1, Aspect aspect2) {
		XBRLVariablesHolder xvh = getProcessor().getUnderEvaluationVariableSet();
		VariableData vData = variableDataBySet.get(xvh);
		// No data for the current set counts as both aspects uncovered.
		if (vData == null) return true;
		return (!vData.allCoveredAspects.contains(aspect1) && !vData.allCoveredAspects.contains(aspect2));
	}

	/**
	 * Expression variables come first, then those needed by filters, without duplicates.
	 */
	@Override
	public Collection<QName> getVariablesRequired(XBRLVariablesHolder xvh) {
		VariableData vData = variableDataBySet.get(xvh);
		Set<QName> vars = new LinkedHashSet<QName>(vData.requiredVariables);
		vars.addAll(vData.extraRequiredVariables);
		return (vars);
	}

	/**
	 * Starts from every dimension known to the XBRLDimensions processor and removes those covered
	 * at variable level in the current set.
	 */
	public Collection<? extends QNameValue> getUncoveredDimensionalAspects() {
		Set<QNameValue> allDims = new HashSet<QNameValue>();
		XDTProcessor xdtp = (XDTProcessor)getProcessor().getContainer().getProcessor("XBRLDimensions");
		for (Iterator<XDTDimension> iter = GeneralIterable.asIterator(xdtp.getDimensions()).iterator(); iter.hasNext();) {
			XDTDimension dim = iter.next();
			allDims.add(XMLTools.qnameValue(dim.getItem().getQName()));
		}

		XBRLVariablesHolder xvh = getProcessor().getUnderEvaluationVariableSet();
		for (Aspect aspect : variableDataBySet.get(xvh).allCoveredAspects) {
			if (aspect.isDimension()) {
    			allDims.remove(XMLTools.qnameValue(aspect));
			}
		}
		return allDims;
	}

	public Collection<? extends StringValue> getUncoveredNonDimensionalAspects(XBRLVariableSetResource vs) {
		Set<StringValue> uncoveredNonDimensionalAspects = new HashSet<StringValue>();
		// The aspect list depends on the set's aspect model; VALUE and DIMENSION are never
		// reported.
		for (Aspect a : vs.getAspectModel() == XBRLVariablesHolder.ModelType.MODEL_DIMENSIONAL ? Aspects.ALLDIMENSIONALASPECTS : Aspects.ALLNONDIMENSIONALASPECTS) {
			if (!isCoveredAspect(a) && (!a.equals(Aspects.VALUE)) && (!a.equals(Aspects.DIMENSION))) {
				uncoveredNonDimensionalAspects.add(new StringValue(Aspects.getAspectName(a)));
			}
		}
		
		return uncoveredNonDimensionalAspects;
	}

	/**
	 * Tests whether all the fact nodes in the value match each other on the aspects of the given aspect model.
	 * @param facts the sequence of facts to test, may be null
	 * @param aModel the aspect model in use
	 * @return false if there are no fact nodes or if any of them does not match the first one
	 * @throws XFValidationException 
	 */
	public boolean matcheable(XdmValue facts, XBRLVariablesHolder.ModelType aModel) throws XFValidationException {
		XdmItem templateFact = null;
		if (facts != null) {
			for (Iterator<XdmItem> iter = facts.iterator(); iter.hasNext();) {
				XdmItem fact = iter.next();
				// Non-node items such as atomic values are skipped and do not take part in the
				// comparison.
				if (!(fact instanceof XdmNode)) {
					continue;
				}
				// The first node becomes the template every later node is compared with.
				if (templateFact == null) {
					templateFact = fact;
					continue;
				} else {
					if (!XFLocationAspectTest.getInstance().equivalentValues(templateFact, fact)) {
						return false;
					}
					if (!XFConceptAspectTest.getInstance().equivalentValues(templateFact, fact)) {
						return false;
					}
					if (!XFPeriodAspectTest.getInstance().equivalentValues(templateFact, fact)) {
						return false;
					}
					if (!XFEntityAspectTest.getInstance().equivalentValues(templateFact, fact)) {
						return false;
					}
					// Non-dimensional models compare complete segment and scenario; dimensional
					// models compare non-XDT segment and scenario and then the dimensions of both
					// facts.
					switch (aModel) {
					case MODEL_NON_DIMENSIONAL:
						if (! XFCompleteSegmentAspectTest.getInstance().equivalentValues(templateFact, fact)) {
							return false;
						}
						if (! XFCompleteScenarioAspectTest.getInstance().equivalentValues(templateFact, fact)) {
							return false;
						}
						break;
					case MODEL_DIMENSIONAL:
						if (! XFNonXDTSegmentAspectTest.getInstance().equivalentValues(templateFact, fact)) {
							return false;
						}
						if (! XFNonXDTScenarioAspectTest.getInstance().equivalentValues(templateFact, fact)) {
							return false;
						}
						// A controller is created per comparison and primed with the two facts,
						// then cleared in finally so it keeps no reference to them.
						XFDimensionsTestController aspect = new XFDimensionsTestController(getProcessor(), this);
						aspect.setDimensionsToTest((XBRLFact)((XdmNode)templateFact).getUnderlyingNode(), (XBRLFact)((XdmNode)fact).getUnderlyingNode());
						try {
							if (! aspect.equivalentValues(templateFact, fact)) {
								return false;
							}
						} finally {
							aspect.setDimensionsToTest(null);
						}
						break;
					default:
						// Nothing to do
						break;
					}
					if (!XFUnitAspectTest.getInstance().equivalentValues(templateFact, fact)) {
						return false;
					}
				}
			}
		}

		// A single node gives true; no node at all gives false.
		return (templateFact != null);
	}

	@Override
	public String getExpression() {
		// Returns the expression built by checkVariable for the processor's current variable set.
		XBRLVariablesHolder xvh = getProcessor().getUnderEvaluationVariableSet();
		return variableDataBySet.get(xvh).expression;
	}

	@Override
	public XMLFragment getXMLFragment() {
		return this;
	}
}
