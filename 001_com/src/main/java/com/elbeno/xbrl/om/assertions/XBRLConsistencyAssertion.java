/*
 * Implements a consistency assertion. Its linked formulas are evaluated into a derived instance,
 * and each derived fact is checked against the input-instance facts that match it under the
 * formula's aspect model. The constructor reads parameter and formula relationships and takes
 * those formulas out of the processor's own formula list. evaluateAssertionType runs the check: it
 * evaluates the formulas, reserializes the derived instance, builds per-fact data sets in
 * prepareAssertionDataSet, and compares values in evaluateAssertion. The fields
 * underEvaluationDerivedFact, underEvaluationInstanceMacthedFacts and acceptanceRadious hold
 * per-fact state that the message-variable and context-item callbacks read back during that loop.
 */
package com.elbeno.xbrl.om.assertions;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.assertions.errors.XFxbrlcaeAcceptanceRadiusConflict;
import com.elbeno.xbrl.om.assertions.errors.XFxbrlcaeVariablesNotAllowed;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.ExecutionTargetType;
import com.elbeno.xbrl.om.formula.HasUncoveredAspectValueResolver;
import com.elbeno.xbrl.om.formula.StaticCheck;
import com.elbeno.xbrl.om.formula.XBRLFilterUse;
import com.elbeno.xbrl.om.formula.XBRLFormula;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLFormulaResource;
import com.elbeno.xbrl.om.formula.XBRLVariableFact;
import com.elbeno.xbrl.om.formula.XBRLVariableFormulaEvaluable;
import com.elbeno.xbrl.om.formula.XBRLVariableGeneral;
import com.elbeno.xbrl.om.formula.XBRLVariableInternal;
import com.elbeno.xbrl.om.formula.XBRLVariableResource;
import com.elbeno.xbrl.om.formula.XBRLVariableResourceUse;
import com.elbeno.xbrl.om.formula.XBRLVariablesHolder;
import com.elbeno.xbrl.om.formula.errors.XBRLMessageContext;
import com.elbeno.xbrl.om.formula.errors.XFRuntimeException;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.util.XBRLEvaluationContext;
import com.elbeno.xbrl.om.formula.util.XFIImplicitFilterOptimizer;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.util.EmptyCollection;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * As a variables holder it exposes only its own parameters and no filters. As an uncovered-aspect
 * resolver it delegates to its related formulas.
 */
public class XBRLConsistencyAssertion extends XBRLFormulaResource implements EvaluableAssertion, StaticCheck, AssertionEvaluationLocal,
		XBRLVariablesHolder,HasAssertionId, XBRLMessageContext, HasUncoveredAspectValueResolver {

	private static final long serialVersionUID = -6877441389410470308L;

	/**
	 * Pairs one derived fact with the input-instance facts matched to it. An empty list means no
	 * counterpart was found, and evaluateAssertionType then applies the strict or non-strict rule.
	 */
	private static class AssertionDataSet {
		XBRLFact deriedFact;
		List<XBRLFact> instanceMatchedFacts;
	}

	public static final QName resourceName = new QName("http://xbrl.org/2008/assertion/consistency", "consistencyAssertion", "ca");

	private static final Logger log = LogManager.getLogger(XBRLConsistencyAssertion.class);

	/**
	 * Filled lazily by getAssertionID from XBRLResource.getResourceIdentifier.
	 */
	private String assertionID = null;
	/**
	 * This holds the last computed radius. It is exposed as ca:acceptance-radius in message
	 * variables.
	 */
	transient private XdmValue acceptanceRadious = null;

	/**
	 * These attribute names have no namespace and are read from the assertion element itself
	 * through getAttribute and the XPath in readStrict.
	 */
	public static final QName proportionalAcceptanceRadiusQName = new QName("proportionalAcceptanceRadius");
	public static final QName absoluteAcceptanceRadiusQName = new QName("absoluteAcceptanceRadius");
	public static final QName strict = new QName("strict");

	/**
	 * Names of the internal variables that getAssertionMessageVariables and
	 * collectAssertionVariablenames add for messages.
	 */
	public final static QName ca_aspect_matched_facts = new QName("http://xbrl.org/2008/assertion/consistency", "aspect-matched-facts", "ca");
	public final static QName ca_acceptance_radius = new QName("http://xbrl.org/2008/assertion/consistency", "acceptance-radius", "ca");
	public final static QName ca_absolute_acceptance_radius_expression = new QName("http://xbrl.org/2008/assertion/consistency",
			"absolute-acceptance-radius-expression", "ca");
	public final static QName ca_proportional_acceptance_radius_expression = new QName("http://xbrl.org/2008/assertion/consistency",
			"proportional-acceptance-radius-expression", "ca");

	/**
	 * Null means the attribute has not been read yet; isStrict fills it on first use through
	 * readStrict.
	 */
	private Boolean bStrict = null;

	/**
	 * Cached radius expressions. Null means either the attribute is absent or the getter has not
	 * run yet. The setters write these directly.
	 */
	private String proportionalAcceptanceRadiusExpression = null;
	private String absoluteAcceptanceRadiusExpression = null;

	/**
	 * Parameters keyed by the Saxon QName of their variable name. declareVariables,
	 * setVariableValues and getBindableVariableNames all iterate these same keys. Because the
	 * field is transient, it is null after deserialization until getVariableUse reads it again.
	 */
	transient private Map<net.sf.saxon.s9api.QName, XBRLVariableResourceUse> htParameters = null;
	/**
	 * Formulas reached through the consistency-assertion-formula arcrole. After readFormulas they
	 * are evaluated through this assertion rather than from the processor's formula list.
	 */
	private List<XBRLFormula> vRelatedFormulas = null;

	/**
	 * Set only inside the per-fact loop of evaluateAssertionType and reset in its finally block,
	 * so callbacks made outside that loop see null.
	 */
	private XBRLFact underEvaluationDerivedFact = null;
	private List<XBRLFact> underEvaluationInstanceMacthedFacts = null;
	/**
	 * Built on first call to getXFIImplicitFilterOptimizer.
	 */
	transient private XFIImplicitFilterOptimizer optimizer = null;

	/**
	 * Parameters are read before formulas, and registration with the processor comes last. A
	 * rejected variable therefore throws from readParameters before the assertion is ever added
	 * through addConsistencyAssertion.
	 */
	public XBRLConsistencyAssertion(XBRLFormulaProcessor p, XBRLResource assertion) throws XFValidationException {
		super(p, assertion);

		readParameters();
		readFormulas();

		p.addConsistencyAssertion(this);
	}

	/**
	 * Creates the list, or clears it if it exists. With no arcrole type the list stays empty. Each
	 * formula target is added here and removed from the processor with removeFormula. Targets that
	 * are not formulas are ignored.
	 */
	private void readFormulas() {
		if (vRelatedFormulas == null)
			vRelatedFormulas = new LinkedList<>();
		else
			vRelatedFormulas.clear();

		XBRLArcroleType arcroleSource = getProcessor().getConsistencyAssertionFormulaArcroleType();
		if (arcroleSource == null)
			return;

		Iterator<XBRLRelationship> iterRelationships = getFromRelationships(arcroleSource);
		while (iterRelationships.hasNext()) {
			XBRLRelationship rel = iterRelationships.next();

			XBRLResource resTo = (XBRLResource) rel.getTo();
			if (resTo instanceof XBRLFormula) {
				vRelatedFormulas.add((XBRLFormula) resTo);
				getProcessor().removeFormula((XBRLFormula) resTo);
			}
		}
	}

	/**
	 * General and fact variables are rejected with XFxbrlcaeVariablesNotAllowed. Other variable
	 * resources are stored by name, and a later relationship with the same name replaces the
	 * earlier entry in the map. Targets that are not variable resources are ignored.
	 */
	private void readParameters() throws XFValidationException {
		if (htParameters == null)
			htParameters = new HashMap<>();
		else
			htParameters.clear();

		XBRLArcroleType arcroleSource = getProcessor().getConsistencyAssertionParameterArcroleType();
		if (arcroleSource == null)
			return;

		Iterator<XBRLRelationship> iterRelationships = getFromRelationships(arcroleSource);
		while (iterRelationships.hasNext()) {
			XBRLRelationship rel = iterRelationships.next();

			XBRLResource resTo = (XBRLResource) rel.getTo();
			if (resTo instanceof XBRLVariableResource) {
				XBRLVariableResource var = (XBRLVariableResource) resTo;

				if (var instanceof XBRLVariableGeneral || var instanceof XBRLVariableFact)
					throw new XFxbrlcaeVariablesNotAllowed();

				// The use ties the variable to this relationship and this holder; the variable
				// name used as the map key comes from the use.
				XBRLVariableResourceUse varUse = var.getUse(rel, this);

				net.sf.saxon.s9api.QName name = XMLTools.saxonQName(varUse.getVariableName());
				htParameters.put(name, varUse);
			}
		}
	}
	/**
	 * Setting one radius clears only the cached string of the other. If the element carries the
	 * other attribute, that getter reads it back on its next call.
	 */
	public void setProportionalAcceptanceRadius(String exp) {
		proportionalAcceptanceRadiusExpression = exp;
		absoluteAcceptanceRadiusExpression = null;
	}

	/**
	 * A null result means the element has no proportionalAcceptanceRadius attribute.
	 */
	public String getProportionalAcceptanceRadius() {
		if (proportionalAcceptanceRadiusExpression == null) {
			XBRLAttribute att = this.getAttribute(proportionalAcceptanceRadiusQName);

			if (att != null)
				proportionalAcceptanceRadiusExpression = att.getStringValue();
		}

		return proportionalAcceptanceRadiusExpression;
	}
	/**
	 * A null result means the element has no absoluteAcceptanceRadius attribute.
	 */
	public String getAbsoluteAcceptanceRadius() {
		if (absoluteAcceptanceRadiusExpression == null) {
			XBRLAttribute att = this.getAttribute(absoluteAcceptanceRadiusQName);

			if (att != null)
				absoluteAcceptanceRadiusExpression = att.getStringValue();
		}

		return absoluteAcceptanceRadiusExpression;
	}

	public void setAbsoluteAcceptanceRadius(String exp) {
		absoluteAcceptanceRadiusExpression = exp;
		proportionalAcceptanceRadiusExpression = null;
	}
	
	/**
	 * Classification derived from which radius expressions are present, as computed by
	 * getConsistencyAssertionType.
	 */
	public enum ConsistencyAssertionType {
		PROPORTIONAL, // exists a proportional acceptance radius
		ABSOLUTE, // exists a absolute acceptance radius
		ERROR, // exists both A proportional acceptance radius that absolute acceptance radius
		UNDEFINED // exists none acceptance radiuses
	}

	/**
	 * Example: if both attributes are present, the type is ERROR, which staticCheck rejects. If
	 * only absoluteAcceptanceRadius is present, the type is ABSOLUTE. If neither is present, the
	 * type is UNDEFINED, which selects the rounding comparison in evaluateAssertion.
	 */
	public ConsistencyAssertionType getConsistencyAssertionType() {
		// both acceptance radiuses at the same time are not allowed
		if (getProportionalAcceptanceRadius() != null && getAbsoluteAcceptanceRadius() != null)
			return ConsistencyAssertionType.ERROR;
		if (getProportionalAcceptanceRadius() != null)
			return ConsistencyAssertionType.PROPORTIONAL;
		if (getAbsoluteAcceptanceRadius() != null)
			return ConsistencyAssertionType.ABSOLUTE;

		return ConsistencyAssertionType.UNDEFINED;
	}

	/**
	 * Evaluates the related formulas and checks every derived fact against the matching facts of the instance.
	 * 
	 * @throws XFValidationException
	 */
	@Override
	public XBRLAssertionResult[] evaluateAssertionType(XBRLInstance instance, XBRLEvaluationContext parentContext) throws XFValidationException {
		if (log.isTraceEnabled()) {
			String msg = getLabel();
			log.trace("Entering evaluate consistency assertion: " + (msg != null ? msg : "(null) label"));
		}
		// Collects errors raised while the related formulas run. Only the first exception is
		// examined: an XFValidationException is rethrown unchanged, and any other is wrapped with
		// qError.
		XBRLValidationReport exceptions = new XBRLValidationReport(getProcessor().getContainer());

		getProcessor().evaluateFormulaSet(vRelatedFormulas, exceptions, instance, ExecutionTargetType.CONSISTENCYCHECK);
		@SuppressWarnings("unchecked")
		Iterator<XBRLValidationException> validationExceptions = exceptions.getExceptions();
		if (validationExceptions.hasNext()) {
			XBRLValidationException eval = validationExceptions.next();
			if (eval instanceof XFValidationException)
				throw ((XFValidationException) eval);

			throw new XFValidationException(XBRLFormulaProcessor.qError, "During the evaluation of formulas for evaluating an assertion, XBRL Validation Errors occurred.", eval);
		}

		// A missing property parses as false. These flags decide whether each result keeps
		// references to the input instance and the derived instance.
		boolean retainAfter = Boolean.parseBoolean(getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/RetainAfterFormulaInstanceOnAssertionResults"));
		boolean retainBefore = Boolean.parseBoolean(getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/RetainInputInstanceOnAssertionResults"));

		XBRLInstance derivedInstance = exceptions.getFormulaProcessorGeneratedInstance();
		try {
			// Without a base URI a temporary URL is used. The derived instance is then named
			// tempXBRLReport.xbrl, resolved against that location.
			URI uriDerived = derivedInstance.getContainer().getBaseURI();
			if (uriDerived == null) {
				uriDerived = DTSContainer.getTempURL();
			}

			derivedInstance.setURI(URI.create(URITools.fixFileSchemeURIToString(uriDerived.resolve("tempXBRLReport.xbrl"))));
			// The instance is serialized, and a fresh XBRLInstance is read from that document in
			// the same container. The fresh object is not kept; failures while reading surface as
			// the exceptions caught below.
			derivedInstance.updateXML();
			DTSContainer newDTSContainer = derivedInstance.getContainer();
			new XBRLInstance(newDTSContainer, derivedInstance.getDocument().asSource(), false).readInfoset();
		} catch (XBRLSerializationException xbrlae) {
			throw new XFValidationException(XBRLFormulaProcessor.qError, "Cannot update XML nodes on generated instance during the evaluation of assertion" + getAssertionID() + ".", xbrlae);
		} catch (DTSDiscoveryException xbrlae) {
			throw new XFValidationException(XBRLFormulaProcessor.qError, "DTSDiscoveryException during evaluation of assertion " + getAssertionID() + ".", xbrlae);
		} catch (SaxonApiException e) {
			throw new XFValidationException(XBRLFormulaProcessor.qError, "SaxonApiException during evaluation of assertion " + getAssertionID() + ".", e);
		} catch (XBRLValidationException e) {
			throw new XFValidationException(XBRLFormulaProcessor.qError, "XBRLValidationException during evaluation of assertion " + getAssertionID() + ".", e);
		}

		List<XBRLAssertionResult> results = new LinkedList<>();

		// The derived instance is placed in scope for evaluation. The outer finally removes it
		// again, even when the loop throws.
		getProcessor().addInScopeInstance(derivedInstance);

		// Registers this assertion as the variable set under evaluation, so variable lookups
		// during the loop reach this holder.
		getProcessor().setUnderEvaluationVariableSet(this);
		boolean satisfied = false;
		// Passed to each result as its key. It increases only when a data set reaches the end of
		// the try body, so the non-strict empty-match path skips the increment.
		int factKey = 0;
		try {
			try {
				List<AssertionDataSet> dataSet = prepareAssertionDataSet(derivedInstance, instance);
				
				for (AssertionDataSet data : dataSet) {
					satisfied = false;
					boolean testPerformed = false;

					underEvaluationDerivedFact = data.deriedFact;
					// A copy is stored so that getAssertionMessageVariables can expose the matched
					// facts as ca:aspect-matched-facts for this derived fact.
					this.underEvaluationInstanceMacthedFacts = new LinkedList<>(data.instanceMatchedFacts);

					try {
						// Decision table when there are no matches: in non-strict mode, no test is
						// performed and no result is produced; in strict mode, a nil derived fact
						// is satisfied and a non-nil one is not. When there are matches, a nil
						// derived fact is unsatisfied; otherwise every matched fact must be
						// consistent.
						if (data.instanceMatchedFacts.isEmpty()) {
							
							if(!isStrict())
							{
								if (data.deriedFact.isNil())
									continue;//PASS
								else
									continue;//PASS
							}else {
								if (data.deriedFact.isNil()) {
									satisfied = true;
									testPerformed = true;
								} else {
									satisfied = false;
									testPerformed = true;
								}
							}
						}else {

						if (data.deriedFact.isNil()) {
							satisfied = false;
							testPerformed = true;
						} else {
							// satisfied only when every matched fact is consistent
							for (XBRLFact implementedFact : data.instanceMatchedFacts) {
								// Example: with three matched facts where the second is
								// inconsistent, satisfied becomes false, the loop breaks, and the
								// third fact is never compared.
								satisfied = evaluateAssertion(data.deriedFact, implementedFact);
								testPerformed = true;
								if (!satisfied)
									break;
							}
						}
						
						}

						if (testPerformed) {
							// The result is kept unless the ignore properties drop it. For
							// example, IgnoreAssertionSatisfied set to true discards satisfied
							// results but keeps unsatisfied ones.
							XBRLAssertionResult result = new XBRLAssertionResult(this, satisfied, factKey, retainBefore ? instance : null, retainAfter ? derivedInstance : null);
							if ((result.isNotOk() && !isIgnoreResultNotOk()) || (result.isOK() && !isIgnoreResultOk()))
								results.add(result);

						}
						factKey++;
					} finally {
						// Cleared even when evaluation throws, so the per-fact state never leaks
						// into the next data set or later callbacks.
						underEvaluationDerivedFact = null;
						underEvaluationInstanceMacthedFacts = null;
					}
				}
			} catch (XFConsistencyAssertionInvalidFact e) {

				// An invalid derived fact aborts preparation of every data set. The run then
				// yields one unsatisfied result with key -1 instead of per-fact results.
				XBRLAssertionResult result = new XBRLAssertionResult(this, false, -1, retainBefore ? instance : null, retainAfter ? derivedInstance : null);
				if ((result.isNotOk() && !isIgnoreResultNotOk()) || (result.isOK() && !isIgnoreResultOk()))
					results.add(result);

			}
		} finally {
			getProcessor().removeInScopeInstance(derivedInstance);
		}

		// Results are returned in data-set order.
		return results.toArray(new XBRLAssertionResult[results.size()]);
	}

	/**
	 * @return the ignoreResultOk
	 */
	protected boolean isIgnoreResultOk() {
		// Defaults to false when the property is absent.
		return Boolean.parseBoolean(getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/IgnoreAssertionSatisfied", "false"));
	}

	/**
	 * @return the ignoreResultNotOk
	 */
	protected boolean isIgnoreResultNotOk() {
		// Defaults to false when the property is absent.
		return Boolean.parseBoolean(getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/IgnoreAssertionNotSatisfied", "false"));
	}

	private XBRLFact getUnderEvaluationDerivedFact() {
		return underEvaluationDerivedFact;
	}

	/**
	 * Returns the assertion identifier
	 * 
	 * @return string
	 */
	@Override
	public String getAssertionID() {
		// Computed once and cached in assertionID.
		if (assertionID == null)
			assertionID = XBRLResource.getResourceIdentifier(this);

		return assertionID;
	}

	/**
	 * @param derivedFact
	 * @param instanceFact
	 * @return false if the derived fact is not consistent with the instance fact
	 * @throws XFValidationException
	 */
	private boolean evaluateAssertion(XBRLFact derivedFact, XBRLFact instanceFact) throws XFValidationException {

		// Comparison happens only when both facts are items. Any other fact logs an error and
		// counts as consistent by reaching the final return true.
		if (derivedFact.getElementDefinition() instanceof XBRLItem && instanceFact.getElementDefinition() instanceof XBRLItem) {
			XBRLItem derivedConcept = (XBRLItem) derivedFact.getElementDefinition();
			XBRLItem instanceConcept = (XBRLItem) instanceFact.getElementDefinition();

			// If both concepts are non-numeric, s_equal2 decides. A mix of numeric and non-numeric
			// concepts, or any fraction concept, matches neither branch and ends at return true.
			if (!derivedConcept.isNumeric() && !instanceConcept.isNumeric()) {
				// não numerico
				return derivedFact.s_equal2(instanceFact);

			} else if (derivedConcept.isNumeric() && instanceConcept.isNumeric() && !derivedConcept.isFraction() && !instanceConcept.isFraction()) {
				// numerico
				try {

					// If a typed value is not a single item, or the items are not atomic, the pair
					// is treated as consistent rather than compared.
					XdmValue derivedValue = derivedFact.getDocument().getTypedValue();
					XdmValue instanceValue = (instanceFact.getDocument()).getTypedValue();

					if (!(derivedValue instanceof XdmItem && instanceValue instanceof XdmItem)) {
						return true;
					}

					XdmItem value1 = (XdmItem) derivedValue;
					XdmItem value2 = (XdmItem) instanceValue;

					if (!(value1.isAtomicValue() && value2.isAtomicValue()))
						return true;

					try { // determinar o parâmetros p

						// Without a radius, p is the smaller of the two precisions. For example,
						// precisions 6 and 3 give p = 3, so both values are rounded to precision 3
						// and then compared with xEqual in the container's s-equal mode.
						if (getConsistencyAssertionType() == ConsistencyAssertionType.UNDEFINED) {

							// without acceptance radius both values are rounded to the smaller precision and compared
							int p = Math.min(((XBRLFactNumeric) derivedFact).getNumericValue().getPrecisionRealOrInferred(), ((XBRLFactNumeric) instanceFact).getNumericValue().getPrecisionRealOrInferred());

							XBRLNumber newA = ((XBRLFactNumeric) derivedFact).getNumericValue().roundTo(p);
							XBRLNumber newB = ((XBRLFactNumeric) instanceFact).getNumericValue().roundTo(p);

							DecimalValue decimalA = new DecimalValue((newA.getBigDecimal()));
							DecimalValue decimalB = new DecimalValue((newB.getBigDecimal()));

							return (XMLFragment.xEqual(decimalA, decimalB, getProcessor().getContainer().sEqualMode()));
						}
						// With a radius, the radius is computed from the derived value and the
						// difference is tested by evaluateXPath. This also stores the radius for
						// ca:acceptance-radius.
						XdmValue acceptanced = getAcceptanceRadius((XdmAtomicValue) derivedValue);

						return evaluateXPath(derivedValue, instanceValue, acceptanced);
					} catch (SaxonApiException e) {
						if (e.getCause() instanceof XPathException) {
							XPathException cause = (XPathException) e.getCause();
							throw new XFValidationException(cause);
						}
						return false;
					}
				} catch (SaxonApiException e) {
					if (e.getCause() instanceof XPathException) {
						XPathException cause = (XPathException) e.getCause();
						throw new XFValidationException(cause);
					}
				}

			}
		} else {
			log.error("Consistency assetion not defined for XBRL Tuple facts");
		}

		return true;

	}

	/**
	 * In the proportional case the expression is wrapped as "$value * ( expr )", with $value bound
	 * to the derived value and the parameters declared and bound. For example, a value of 1000 and
	 * an expression of 0.01 give a radius of 10. In any other case the absolute expression is
	 * compiled as is, with the derived value as context item and no parameters declared.
	 */
	private XdmValue getAcceptanceRadius(XdmAtomicValue derivedValue) throws XFValidationException {
		XPathCompiler compiler = getProcessor().getFPXPathCompiler(getXPathNamespaceContext(), this, true);

		if (getConsistencyAssertionType() == ConsistencyAssertionType.PROPORTIONAL) {
			net.sf.saxon.s9api.QName aVar = new net.sf.saxon.s9api.QName("value");
			// Variables must be declared on the compiler before compile; their values are set on
			// the selector after load.
			compiler.declareVariable(aVar);

			declareVariables(compiler);

			String exp = "$value * ( " + this.proportionalAcceptanceRadiusExpression + " )";
			try {
				XPathSelector selector = compiler.compile(exp).load();
				selector.setContextItem(derivedValue);
				setVariableValues(selector);
				selector.setVariable(aVar, derivedValue);
				this.acceptanceRadious = selector.evaluate();
				return this.acceptanceRadious;
			} catch (SaxonApiException e) {
				if (e.getCause() instanceof XPathException) {
					XPathException cause = (XPathException) e.getCause();
					throw new XFValidationException(cause);
				}
			}
		}else
		{
			try {
				XPathSelector selector = compiler.compile(this.absoluteAcceptanceRadiusExpression).load();
				selector.setContextItem(derivedValue);
				HasUncoveredAspectValueResolver old = null;
				// For implicit-filter formulas, the processor's uncovered-aspect resolver is
				// switched to this assertion during evaluation and the previous resolver is
				// restored in finally.
				if (isImplicitFilter())
					old = getProcessor().setUnderEvaluationUncoveredAspectValue(this);
				try {
					this.acceptanceRadious = selector.evaluate();
				} finally {
					if (isImplicitFilter())
						getProcessor().setUnderEvaluationUncoveredAspectValue(old);
				}
				return this.acceptanceRadious;
			} catch (SaxonApiException e) {
				if (e.getCause() instanceof XPathException) {
					XPathException cause = (XPathException) e.getCause();
					throw new XFValidationException(cause);
				}
			}
		}

		// Reached only when a Saxon error has no XPath cause. The value returned is whatever
		// acceptanceRadious held before this call.
		return this.acceptanceRadious;
	}

	/**
	 * Tests |A - B| le |acceptance|. For example, A = 1005, B = 1000 and acceptance 10 give 5 le
	 * 10, which is true; acceptance -3 becomes 3, so 5 le 3 is false. A non-boolean result, or a
	 * Saxon error without an XPath cause, yields false.
	 */
	private boolean evaluateXPath(XdmValue value1, XdmValue value2, XdmValue acceptanceRadius) throws SaxonApiException, XFValidationException {

		XPathCompiler compiler = getProcessor().getFPXPathCompiler(getXPathNamespaceContext(), this, true);

		net.sf.saxon.s9api.QName aVar = new net.sf.saxon.s9api.QName("A");
		net.sf.saxon.s9api.QName bVar = new net.sf.saxon.s9api.QName("B");
		net.sf.saxon.s9api.QName acceptance = new net.sf.saxon.s9api.QName("acceptance");
		compiler.declareVariable(aVar);
		compiler.declareVariable(bVar);
		compiler.declareVariable(acceptance);

		XPathSelector selector;
		// The function prefix is resolved through the namespace context that getFPXPathCompiler
		// was given.
		String exp = "_rs__fn:abs($A - $B) le _rs__fn:abs($acceptance)";
		try {
			selector = compiler.compile(exp).load();

			selector.setVariable(aVar, value1);
			selector.setVariable(bVar, value2);
			selector.setVariable(acceptance, acceptanceRadius);

			XdmValue result = selector.evaluate();
			if (result.getUnderlyingValue() instanceof BooleanValue)
				return ((BooleanValue) result.getUnderlyingValue()).effectiveBooleanValue();
		} catch (SaxonApiException e) {
			if (e.getCause() instanceof XPathException) {
				XPathException cause = (XPathException) e.getCause();
				throw new XFValidationException(cause);
			}
		}

		return false;

	}

	/**
	 * A parameter that fails to evaluate raises a runtime exception. The names bound here must
	 * match those declared in declareVariables, and both iterate the same map.
	 */
	private void setVariableValues(XPathSelector selector) {
		// Each parameter is evaluated again on every call, so values are computed per derived fact
		// rather than once per run.
		Set<net.sf.saxon.s9api.QName> names = htParameters.keySet();
		for (net.sf.saxon.s9api.QName name : names) {
			XBRLVariableResourceUse var = htParameters.get(name);
			try {
				selector.setVariable(name, var.evaluateValue(this, null, true, null));
			} catch (XFValidationException e) {
				throw new XFRuntimeException(e);
			} catch (SaxonApiException e) {
				throw new XFRuntimeException("Cannot evaluate an assertion parameter", e);
			}
		}

	}

	/**
	 * Must be called on the same compiler before compile, so that the names bound later by
	 * setVariableValues are known.
	 */
	private void declareVariables(XPathCompiler compiler) {
		Set<net.sf.saxon.s9api.QName> names = htParameters.keySet();
		for (net.sf.saxon.s9api.QName name : names) {
			compiler.declareVariable(name);
		}
	}

	/**
	 * @param derivedInstance
	 * @param instance
	 * @return the derived facts, each with the instance facts it matches
	 * @throws XFConsistencyAssertionInvalidFact
	 */
	private List<AssertionDataSet> prepareAssertionDataSet(XBRLInstance derivedInstance, XBRLInstance instance) throws XFConsistencyAssertionInvalidFact {
		// For each derived fact: validate it, then skip it under the zero-precision rule below, or
		// scan every non-nil input fact and keep those that the source formula's aspect model
		// matches. Data sets are returned in the derived instance's fact order.
		List<AssertionDataSet> resultList = new LinkedList<>();

		for (Iterator<XBRLFact> iterDerived = derivedInstance.getInstanceRootNode().iterator(); iterDerived.hasNext();) {

			XBRLFact derivedFact = iterDerived.next();

			AssertionDataSet data = new AssertionDataSet();
			data.deriedFact = derivedFact;
			data.instanceMatchedFacts = new LinkedList<>();
			try {
				XBRLCoreProcessor processor = null;
				try {
					// A new core processor is created for each derived fact. If creation fails,
					// the stack trace is printed and validate receives null.
					processor = XBRLCoreProcessor.create(getProcessor().getContainer());
				} catch (LicenseVerificationException e) {
					e.printStackTrace();
				}

				XBRLValidationReport validationItems = derivedFact.validate(processor);

				// Any collected validation error is thrown here and becomes
				// XFConsistencyAssertionInvalidFact, which ends preparation of every data set.
				validationItems.throwExceptions();

			} catch (XBRLValidationException e) {
				throw new XFConsistencyAssertionInvalidFact(e);
			}

			// When no radius is defined, a non-nil, non-fraction numeric derived fact with
			// precision 0 gets no data set at all, so it produces no result.
			if (derivedFact instanceof XBRLFactNumeric && !derivedFact.isNil() && !((XBRLItem) derivedFact.getElementDefinition()).isFraction()
					&& getConsistencyAssertionType() == ConsistencyAssertionType.UNDEFINED && (((XBRLFactNumeric) derivedFact).getNumericValue().getPrecisionRealOrInferred()) == 0) {
				continue;
			}

			for (Iterator<XBRLFact> iterInstance = instance.getInstanceRootNode().iterator(); iterInstance.hasNext();) {
				XBRLFact instanceFact = iterInstance.next();

				if (instanceFact.isNil())
					continue;

				// matching uses the aspect model of the source formula of the derived fact

				XBRLFormula resource = null;

				// getFormulaSource is called once per input fact but returns the same formula each
				// time. If it finds none, the related formulas must share one aspect model, or an
				// XFRuntimeException is thrown. With no formulas, "Assertion has no formulas" is
				// thrown. If they agree, this input fact is skipped without matching.
				resource = getFormulaSource(derivedFact);
				if (resource == null) {
					ModelType instModelType = null;
					for (XBRLFormula f : vRelatedFormulas) {
						if (resource == null) {
							instModelType = f.getAspectModel();
							resource = f;
						} else {
							if (f.getAspectModel() == instModelType)
								continue;
							else {
								throw new XFRuntimeException("Cannot find the source formula for a derived fact", new NullPointerException());
							}
						}

					}

					if (resource == null) {
						throw new XFRuntimeException("Assertion has no formulas", new NullPointerException());
					}
					continue;
				}

				// Matching uses the source formula's aspect model, with the derived instance's
				// root node passed in.
				boolean match = getProcessor().matcheable(derivedFact, instanceFact, resource.getAspectModel(), derivedInstance.getDocumentRootNode());
				if (match) {
					data.instanceMatchedFacts.add(instanceFact);
				}
			}

			// Added even when no input fact matched, because evaluateAssertionType applies its
			// strict rule to empty match lists.
			resultList.add(data);
		}

		return resultList;
	}

	/**
	 * With exactly one formula it is returned without an isTheSourceOf check. Otherwise the first
	 * formula claiming the fact wins, and null means none claimed it.
	 */
	private XBRLFormula getFormulaSource(XBRLFact derivedFact) {
		XBRLFormula formula = null;
		if (vRelatedFormulas.size() == 1) {
			return vRelatedFormulas.get(0);
		}
		for (XBRLFormula f : vRelatedFormulas) {
			if (f.isTheSourceOf(derivedFact)) {
				formula = f;
				break;
			}
		}
		return formula;
	}

	/**
	 * Only the code and message of the cause are copied into the new exception; the cause itself
	 * is not chained.
	 */
	public static class XFConsistencyAssertionInvalidFact extends XBRLValidationException {
		public XFConsistencyAssertionInvalidFact(XBRLValidationException cause) {
			super(cause.getCode(), cause.getMessage());
		}

		private static final long serialVersionUID = 34577643547234L;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.formula.StaticCheck#staticCheck()
	 */
	@Override
	public void staticCheck() throws XFValidationException {

		// Both radius attributes together are a static error.
		if (getConsistencyAssertionType() == ConsistencyAssertionType.ERROR)
			throw new XFxbrlcaeAcceptanceRadiusConflict();
	}

	public boolean isStrict() {
		if (bStrict == null)
			readStrict();

		return bStrict;
	}

	/**
	 * Uses an XPath general comparison, so an absent attribute compares an empty sequence and
	 * gives false. A null from evaluateBoolean also becomes false.
	 */
	private void readStrict() {

		Boolean ret = getXPath().evaluateBoolean("@strict = true()");
		if (ret == null)
			bStrict = false;
		else
			bStrict = ret;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.formula.XBRLVariablesHolder#getAspectModel()
	 */
	@Override
	public ModelType getAspectModel() {
		// Returns null. Matching in prepareAssertionDataSet uses the related formulas' aspect
		// models instead.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.formula.XBRLVariablesHolder#getBindableVariableNames()
	 */
	@Override
	public Collection<net.sf.saxon.s9api.QName> getBindableVariableNames() {
		// These are the same keys that declareVariables and setVariableValues use.
		return this.htParameters.keySet();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.formula.XBRLVariablesHolder#getFilters()
	 */
	@Override
	public Collection<XBRLFilterUse> getFilters() {

		return new EmptyCollection<XBRLFilterUse>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.formula.XBRLVariablesHolder#getVariableUse(javax.xml.namespace.QName)
	 */
	@Override
	public XBRLVariableResourceUse getVariableUse(javax.xml.namespace.QName name) {
		// The map is rebuilt on demand when it is null, for example after clear or
		// deserialization. A rejected variable is rethrown as XFRuntimeException.
		if (htParameters == null)
			try {
				readParameters();
			} catch (XFValidationException e) {
				throw new XFRuntimeException(e);
			}

		net.sf.saxon.s9api.QName key = XMLTools.saxonQName(name);
		return htParameters.get(key);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.formula.XBRLVariablesHolder#getVariableResource(javax.xml.namespace.QName)
	 */
	@Override
	public XBRLVariableFormulaEvaluable getVariableResource(javax.xml.namespace.QName name) {
		XBRLVariableResourceUse varUse = getVariableUse(name);
		if (varUse == null)
			return null;

		return varUse.getVariableResource();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.formula.XBRLVariablesHolder#getVariableValue(javax.xml.namespace.QName)
	 */
	@Override
	public XdmValue getVariableValue(javax.xml.namespace.QName name) throws XFValidationException {
		XBRLVariableResourceUse varUse = getVariableUse(name);
		if (varUse == null)
			return null;

		// Returns the value last computed for the current under-evaluation instance's root node;
		// the variable is not evaluated anew.
		return varUse.getLastEvaluatedValue(getProcessor().getContainer().getUnderEvaluationInstance().getDocumentRootNode(), null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.assertions.AssertionEvaluationLocal#getAssertionMessageVariables()
	 */
	@Override
	public Collection<? extends XBRLVariableResourceUse> getAssertionMessageVariables() {

		// Gathers every bindable variable of the related formulas, the parameters, and the
		// internal ca: variables. The set collapses duplicate uses. It reads
		// underEvaluationInstanceMacthedFacts, so it depends on being called inside the per-fact
		// loop.
		Set<XBRLVariableResourceUse> result = new HashSet<>();

		for (XBRLFormula f : this.vRelatedFormulas) {
			for (net.sf.saxon.s9api.QName name : f.getBindableVariableNames()) {
				XBRLVariableResourceUse usage = f.getVariableUse(XMLTools.javaxQName(name));
				result.add(usage);
			}
		}
		result.addAll(this.htParameters.values());

		// collect the instance facts matched by the derived fact under evaluation
		List<XdmItem> lastDerivedFacts = new LinkedList<>();
		for (XBRLFact fact : this.underEvaluationInstanceMacthedFacts) {
			lastDerivedFacts.add(fact.getDocument());
		}

		// The matched facts' document nodes become one sequence bound to ca:aspect-matched-facts.
		XdmValue sequence = new XdmValue(lastDerivedFacts);
		XBRLVariableInternal varInternal = new XBRLVariableInternal(getProcessor(), sequence, true);
		XBRLVariableResourceUse varUse = new XBRLVariableResourceUse(ca_aspect_matched_facts, varInternal, null);
		result.add(varUse);

		// the acceptance radius calculated
		XBRLVariableInternal acceptance = new XBRLVariableInternal(getProcessor(), this.acceptanceRadious, true);
		varUse = new XBRLVariableResourceUse(ca_acceptance_radius, acceptance, null);
		result.add(varUse);

		// The else branch covers ABSOLUTE, UNDEFINED and ERROR alike.
		if (this.getConsistencyAssertionType() == ConsistencyAssertionType.PROPORTIONAL) {
			XdmAtomicValue propAcceptance = new XdmAtomicValue(getProportionalAcceptanceRadius());
			XBRLVariableInternal proportionalExpression = new XBRLVariableInternal(getProcessor(), propAcceptance, true);
			varUse = new XBRLVariableResourceUse(ca_proportional_acceptance_radius_expression, proportionalExpression, null);
			result.add(varUse);
		} else {
			XdmAtomicValue propAcceptance = new XdmAtomicValue(this.getAbsoluteAcceptanceRadius());
			XBRLVariableInternal proportionalExpression = new XBRLVariableInternal(getProcessor(), propAcceptance, true);
			varUse = new XBRLVariableResourceUse(ca_absolute_acceptance_radius_expression, proportionalExpression, null);
			result.add(varUse);
		}
		return result;
	}

	@Override
	public void collectAssertionVariablenames(HashSet<QName> hashSet) {
		for (XBRLFormula f : this.vRelatedFormulas) {
			for (net.sf.saxon.s9api.QName name : f.getBindableVariableNames()) {
				hashSet.add(XMLTools.javaxQName(name));
			}
		}
		for (net.sf.saxon.s9api.QName name : this.htParameters.keySet()) {
			hashSet.add(XMLTools.javaxQName(name));
		}

		hashSet.add(ca_aspect_matched_facts);
		hashSet.add(ca_acceptance_radius);

		if (this.getConsistencyAssertionType() == ConsistencyAssertionType.PROPORTIONAL)
			hashSet.add(ca_proportional_acceptance_radius_expression);
		else
			hashSet.add(ca_absolute_acceptance_radius_expression);

	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.assertions.AssertionEvaluationLocal#getAssertionContextItem()
	 */
	@Override
	public XdmItem getAssertionContextItem() {
		// Reads the derived fact under evaluation. If the value is a single item it is returned
		// directly; otherwise the first item is returned, or null for an empty value.
		XBRLFact fact = getUnderEvaluationDerivedFact();
	
		XdmValue value = fact.getValue();
		if (value instanceof XdmItem )
			return (XdmItem) value ;
		
		if(value.size()>0)
			return value.itemAt(0);
		
		return null;
	}

	/**
	 * Returns the uncovered value for a aspect of a value aspectValue if it is a implicit filters, otherwise returns null;
	 * 
	 * @param aspectEvaluationContext
	 * @param aspectValue
	 * @return
	 * @throws XFValidationException -
	 *             if a error occurs during the evaluation of a XPath expression
	 */
	@Override
	public XdmValue getUncoveredAspectValue(Aspect aspectEvaluationContext, Aspect aspectValue) throws XFValidationException {

		// Returns the first non-null value from an implicit-filter formula, in list order. It
		// returns null when no such formula supplies one.
		XdmValue result = null;

		for (XBRLFormula f : this.vRelatedFormulas) {
			if (f.isImplicitFilter()) {
				result = f.getUncoveredAspectValue(aspectEvaluationContext, aspectValue);
				if (result != null) {
					return result;
				}
			}
		}

		return null;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.formula.HasUncoveredAspectValueResolver#isImplicitFilter()
	 */
	@Override
	public boolean isImplicitFilter() {
		// True if any related formula uses implicit filtering; getAcceptanceRadius and the
		// optimizer mode depend on this.
		for (XBRLFormula f : this.vRelatedFormulas) {
			if (f.isImplicitFilter())
				return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.formula.HasUncoveredAspectValueResolver#getUncoveredDimensionalAspects()
	 */
	@Override
	public Collection<QNameValue> getUncoveredDimensionalAspects() {
		// Union over all related formulas; the set removes duplicates.
		HashSet<QNameValue> result = new HashSet<>();

		for (XBRLFormula f : this.vRelatedFormulas) {
			result.addAll(f.getUncoveredDimensionalAspects());
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.formula.HasUncoveredAspectValueResolver#getUncoveredNonDimensionalAspects()
	 */
	@Override
	public Collection<StringValue> getUncoveredNonDimensionalAspects() {
		// Union over all related formulas; the set removes duplicates.
		HashSet<StringValue> result = new HashSet<>();

		for (XBRLFormula f : this.vRelatedFormulas) {
			result.addAll(f.getUncoveredNonDimensionalAspects());
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.assertions.EvaluableAssertion#evaluateAssertion(com.elbeno.xbrl.om.instance.XBRLInstance,
	 * com.elbeno.xbrl.om.formula.util.XBRLEvaluationContext)
	 */
	@Override
	public XBRLAssertionResult[] evaluateAssertion(XBRLInstance instance, XBRLEvaluationContext context) throws XFValidationException {
		// Delegates directly to evaluateAssertionType.
		return evaluateAssertionType(instance, context);
	}

	public String getExpression() {
		// Text for error identification only; the UNDEFINED comparison itself runs in Java. For
		// example, a proportional expression of 0.05 yields "fn:abs($A - $B) le fn:abs($value * (
		// 0.05 ))".
		if (getConsistencyAssertionType() == ConsistencyAssertionType.UNDEFINED) {
			return "rs:fact-rounded-numeric-value($A) eq rs:fact-rounded-numeric-value($B)";
		}
		if (getConsistencyAssertionType() == ConsistencyAssertionType.PROPORTIONAL) {
			return "fn:abs($A - $B) le fn:abs($value * ( " + proportionalAcceptanceRadiusExpression + " ))";
		}
		return "fn:abs($A - $B) le fn:abs(" + absoluteAcceptanceRadiusExpression + ")";
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.assertions.EvaluableAssertion#getErrorIdentification()
	 */
	@Override
	public String getErrorIdentification() {
		// Combines the localized assertion-type label, the id and the expression from
		// getExpression.
		return Messages.getString("AssertionTypeConsistency") + " '" + getAssertionID() + "' XPath: '" + getExpression() + "'";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.formula.errors.XBRLMessageContext#getResource()
	 */
	@Override
	public XBRLResource getResource() {
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbeno.xbrl.om.formula.XBRLVariablesHolder#getXFIImplicitFilterOptimizer()
	 */
	@Override
	public XFIImplicitFilterOptimizer getXFIImplicitFilterOptimizer() {

		// Built once. NONE is always set, and IMPLICIT is added when any related formula uses
		// implicit filtering.
		if (optimizer == null) {
			optimizer = new XFIImplicitFilterOptimizer(this);

			EnumSet<XFIImplicitFilterOptimizer.Mode> flags = EnumSet.of(XFIImplicitFilterOptimizer.Mode.NONE);
			if (isImplicitFilter()) {
				flags.add(XFIImplicitFilterOptimizer.Mode.IMPLICIT);
			}
			optimizer.setOptimizationMode(flags);
		}
		return optimizer;
	}

	@Override
	public void clear() throws Throwable {
		// Empties and nulls the collections and per-fact state before the superclass clear. Among
		// these, only htParameters is rebuilt on demand, through getVariableUse.
		if (htParameters != null) {
			htParameters.clear();
			htParameters = null;
		}

		if (underEvaluationInstanceMacthedFacts != null) {
			underEvaluationInstanceMacthedFacts.clear();
			underEvaluationInstanceMacthedFacts = null;
		}

		if (underEvaluationDerivedFact != null) {
			underEvaluationDerivedFact = null;
		}

		if (vRelatedFormulas != null) {
			vRelatedFormulas.clear();
			vRelatedFormulas = null;
		}

		super.clear();

	}

}
