package com.elbeno.xbrl.om.assertions;

import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.HasFallbackValueResolver;
import com.elbeno.xbrl.om.formula.HasUncoveredAspectValueResolver;
import com.elbeno.xbrl.om.formula.HasUncoveredDimensionalAspectsResolver;
import com.elbeno.xbrl.om.formula.HasUncoveredNonDimensionalAspectsResolver;
import com.elbeno.xbrl.om.formula.TraceVariablesBind;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLVariableInternal;
import com.elbeno.xbrl.om.formula.XBRLVariableResourceUse;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.util.XBRLEvaluationContext;
import com.elbeno.xbrl.om.formula.util.XFIImplicitFilterOptimizer;
import com.elbeno.xbrl.om.formula.util.XPathHelper;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Representation of a Value Assertion
 *
 */
public class XBRLValueAssertion extends XBRLAssertion implements HasAssertionId {
	private static final long serialVersionUID = 19867340956L;
	private static final Logger log = LogManager.getLogger(XBRLValueAssertion.class);
	public static final QName test = new QName("test");
	/**
	 * QName of the element defining the Value Assertion Resource
	 */
	public static final QName resourceName = new QName("http://xbrl.org/2008/assertion/value", "valueAssertion", "va");
	private XPathExecutable assertionExec = null; // initialized once
	private String expression = null;
	private String assertionID = null;
	/**
	 * QName of the test-expression assertion message variable
	 */
	public static final QName va_test_expression = new QName("http://xbrl.org/2008/assertion/value", "test-expression",
			"va");
	/**
	 * Save the exception during compilation
	 */
	private XFValidationException compilationException = null;

	/**
	 * Create a Value Assertion object
	 *
	 * @param processor the processor maintaining this resource
	 * @param resource  the resource to turn into a value assertion
	 * @throws XFValidationException if the resource cannot be turned into an
	 *                               assertion
	 */
	public XBRLValueAssertion(XBRLFormulaProcessor processor, XBRLResource resource) throws XFValidationException {
		super(processor, resource);
	}

	/**
	 * Evaluate the assertion. For each bind (from the available vector in the
	 * evaluation context) one result is produced.
	 *
	 * @param instance
	 *            the instance being evaluated under the assertion.
	 * @param evalContext
	 *            the normal environment (and variables defined up the context
	 *            map)
	 * @return an array of evaluation results
	 * @throws XFValidationException
	 *             when a formula validation condition is met.
	 */
	@Override
	public XBRLAssertionResult[] evaluateAssertionType(XBRLInstance instance,
													   XBRLEvaluationContext evalContext) throws XFValidationException {
		// When the property is "true", each result keeps a reference to the evaluated instance.
		// Otherwise null is stored.
		boolean retainInputInstance = Boolean.parseBoolean(this.getContainer().getProperties().getProperty(
				"http://www.reportingstandard.com/FormulaProcessor/RetainInputInstanceOnAssertionResults"));
		if (log.isTraceEnabled()) {
			String lbl = this.getLabel();
			log.trace("Entering evaluate value assertion: " + (lbl == null ? "(null) label" : lbl));
			log.trace("Value assertion XPath expression: " + this.expression);
		}
		List<XBRLAssertionResult> results = new LinkedList<>();
		int counter = 0;
		TraceVariablesBind traceVariablesInformation = null;
		XBRLAssertionResult[] ret;
		try {
			XPathCompiler compiler = this.getFPXPathCompiler(this.getXPathNamespaceContext(), this, true);
			// following bind to variables and param is done one time as this
			// should not change and needs to be
			// done only once (as this helps also debugging of messages)
			Collection<QName> variables = this.declareVariables(compiler, true, true, null);
			if (log.isTraceEnabled()) {
				log.trace("Declared variables: ");
				for (QName temp : variables) {
					log.trace("  variable: " + temp);
				}
				log.trace("End of declared variables: ");
			}
			// rethrow the error found when compiling during the static check
			if (assertionExec == null && compilationException != null) {
				throw compilationException;
			}
			// Without a compiled executable and without a saved error, the assertion yields an
			// empty result array.
			if (assertionExec == null) {
				log.trace("No executable for value assertion");
				return new XBRLAssertionResult[0];
			}
			XPathSelector assertionSelector = assertionExec.load();
			// Every bind is evaluated with the instance document as context item.
			XdmNode currentNode = this.getEvaluationContext().getDocument();
			// on instance
			assertionSelector.setContextItem(currentNode);
			XPathHelper ctlr = new XPathHelper(compiler, this, variables, this, evalContext);
			this.getProcessor().setXPathHelper(ctlr);
			try {
				this.preparePreconditions(this);
				do {
					if (log.isTraceEnabled()) {
						log.trace("Executing bind cycle using controller");
					}
					boolean isEval = this.bindCycle(ctlr);
					if (isEval) {
						if (log.isTraceEnabled()) {
							log.trace("Binding variables to evaluated values");
						}
						// we now need to bind the variables to the new values
						this.bindParameters(assertionSelector, super.requiredVariables);
						// Kept outside the loop so the SaxonApiException handler can append the
						// latest binding to its error message.
						traceVariablesInformation = this.bindLastEvaluatedVariableValues(assertionSelector,
								super.requiredVariables, currentNode);
						if (log.isTraceEnabled()) {
							log.trace(
									"Evaluating expression: "
											+ XMLTools.replaceExpressionsWithVariableValues(
											this.getAttribute(test).getStringValue(), traceVariablesInformation));
						}
						// this is to inform when there is no fallback
						// possible
						HasUncoveredAspectValueResolver underEvaluationUncoveredAspectValue = null;
						// During evaluate, the processor's fallback and uncovered-aspect resolvers
						// point at this assertion. The uncovered-aspect resolver is swapped only
						// under implicit filtering. The finally below restores the previous
						// resolvers even if evaluation throws.
						if (this.isImplicitFilter()) {
							underEvaluationUncoveredAspectValue = this.getProcessor()
									.setUnderEvaluationUncoveredAspectValue(this);
						}
						HasFallbackValueResolver underEvaluationHasFallbackValue = this.getProcessor()
								.setUnderEvaluationHasFallbackValue(this);
						HasUncoveredDimensionalAspectsResolver underEvaluationUncoveredDimensionalAspects = this
								.getProcessor().setUnderEvaluationUncoveredDimensionalAspects(this);
						HasUncoveredNonDimensionalAspectsResolver underEvaluationHasUncoveredNonDimensionalAspects = this
								.getProcessor().setUnderEvaluationUncoveredNonDimensionalAspects(this);
						XdmValue temp;
						try {
							temp = assertionSelector.evaluate();
						} finally {
							if (this.isImplicitFilter()) {
								this.getProcessor()
										.setUnderEvaluationUncoveredAspectValue(underEvaluationUncoveredAspectValue);
							}
							this.getProcessor().setUnderEvaluationHasFallbackValue(underEvaluationHasFallbackValue);
							this.getProcessor().setUnderEvaluationUncoveredDimensionalAspects(
									underEvaluationUncoveredDimensionalAspects);
							this.getProcessor().setUnderEvaluationUncoveredNonDimensionalAspects(
									underEvaluationHasUncoveredNonDimensionalAspects);
						}
						if (log.isTraceEnabled()) {
							log.trace("Expression evaluated: " + temp.toString());
						}
						XBRLAssertionResult result;
						if (temp instanceof XdmValue) {
							// Outcomes: a single atomic value gives its effective boolean value,
							// and an empty sequence gives not OK. A single non-atomic item or two
							// or more items add no result, but the counter still advances.
							if (temp.size() == 1) {
								XdmItem object = temp.itemAt(0);
								if (object.isAtomicValue()) {
									Sequence dd = object.getUnderlyingValue();
									try {
										HasUncoveredAspectValueResolver most = null;
										if (this.isImplicitFilter()) {
											// Building the result also runs with this assertion as
											// the uncovered-aspect resolver under implicit
											// filtering. The previous resolver is restored
											// afterwards.
											most = this.getProcessor().setUnderEvaluationUncoveredAspectValue(this);
										}
										try {
											// effectiveBooleanValue throws XPathException for
											// atomic types with no boolean meaning, such as
											// xs:date. The handler below turns that into a
											// validation error.
											result = new XBRLAssertionResult(this,
													((AtomicValue) dd).effectiveBooleanValue(), counter,
													retainInputInstance ? instance : null, null);
										} finally {
											if (this.isImplicitFilter()) {
												this.getProcessor().setUnderEvaluationUncoveredAspectValue(most);
											}
										}
										result.setTraceVariablesInformation(traceVariablesInformation);
										result.setExpression(this.getExpression());
										if ((result.isNotOk() && !this.isIgnoreResultNotOk())
												|| ((result.isOK() && !this.isIgnoreResultOk()))) {
											results.add(result);
										}
									} catch (XPathException e) {
										if (log.isTraceEnabled()) {
											log.trace("Cause is XPathException. fired as XFValidationException");
										}
										throw new XFValidationException(e);
									}
								}
							} else if (temp.size() == 0) {
								HasUncoveredAspectValueResolver most = null;
								if (this.isImplicitFilter()) {
									most = this.getProcessor().setUnderEvaluationUncoveredAspectValue(this);
								}
								try {
									// An empty result sequence counts as the assertion not being
									// satisfied.
									result = new XBRLAssertionResult(this, false, counter,
											retainInputInstance ? instance : null, null);
								} finally {
									if (this.isImplicitFilter()) {
										this.getProcessor().setUnderEvaluationUncoveredAspectValue(most);
									}
								}
								result.setTraceVariablesInformation(traceVariablesInformation);
								if ((result.isNotOk() && !this.isIgnoreResultNotOk())
										|| ((result.isOK() && !this.isIgnoreResultOk()))) {
									results.add(result);
								}
							}
							// Numbers the evaluated binds in order: the first gets 0, the second
							// 1, and so on.
							counter++;
						}
					} else {
						if (log.isTraceEnabled()) {
							log.trace("The assersion has not been evaluated on this cycle");
						}
					}
					if (log.isTraceEnabled()) {
						log.trace("Checking for another bind cycle");
					}
				} while (this.tree != null && this.tree.hasNext());
				if (log.isTraceEnabled()) {
					log.trace("End of assertion evaluation returning " + results);
				}
				ret = results.toArray(new XBRLAssertionResult[results.size()]);
			} finally {
				this.getProcessor().setXPathHelper(null); // restore external controller
			}
		} catch (SaxonApiException e) {
			if (log.isTraceEnabled()) {
				log.trace("SaxonApiException received");
			}
			if (e.getCause() instanceof XPathException) {
				if (log.isTraceEnabled()) {
					log.trace("Cause is XPathException. fired as XFValidationException: " + e.getMessage());
				}
				XPathException inner = (XPathException) e.getCause();
				XFValidationException ex = new XFValidationException(inner);
				// Trace information exists only after at least one successful bind. Otherwise the
				// message gets no suffix.
				if (traceVariablesInformation != null) { // precaution
					// Add trace information to error message
					ex.addSuffixMessage(traceVariablesInformation.toString());
				}
				throw ex;
			}
			if (log.isTraceEnabled()) {
				log.trace("Fired as RuntimeException");
			}
			throw new RuntimeException("SaxonApiException during formula execution.", e);
		} finally {
			// The bind tree is reset and dropped on every exit, so the next evaluation starts
			// without it.
			if (this.tree != null) {
				this.tree.reset();
				this.tree = null; // (for safety)
			}
			// possible optimization to be done per assertion though not
			// mandated
			XFIImplicitFilterOptimizer implicitFilter = this.getXFIImplicitFilterOptimizer();
			// Per-assertion implicit filter state is reset and cleared so it does not carry into
			// the next assertion.
			if (implicitFilter != null) {
				implicitFilter.reset();
				implicitFilter.clear();
			}
		}
		return ret;
	}

	@Override
	public String getAssertionID() {
		if (assertionID == null) {
			assertionID = XBRLResource.getResourceIdentifier(this);
		}
		return assertionID;
	}

	/**
	 * throws exceptions if any is encountered during static analysis
	 *
	 * @throws XFValidationException
	 *             if a fatal error should stop formula processing
	 */
	@Override
	public void staticAssertionCheck() throws XFValidationException {
		// Compilation runs with this assertion as fallback and uncovered-aspect resolver. The
		// finally restores the previous resolvers whether or not compilation fails.
		HasFallbackValueResolver underEvaluationHasFallbackValue = this.getProcessor()
				.setUnderEvaluationHasFallbackValue(this);
		HasUncoveredDimensionalAspectsResolver underEvaluationUncoveredDimensionalAspects = this
				.getProcessor().setUnderEvaluationUncoveredDimensionalAspects(this);
		HasUncoveredNonDimensionalAspectsResolver underEvaluationHasUncoveredNonDimensionalAspects = this
				.getProcessor().setUnderEvaluationUncoveredNonDimensionalAspects(this);
		try {
			assertionExec = XBRLFormulaProcessor.compileExpressionAndCollectRequiredVariables(
					getExpression(), this.requiredVariables, this.getBindableVariableNames(),
					this.getXPathNamespaceContext(), this);
			this.getProcessor().addCompiledXPathExecutable(assertionExec);
		} catch (XFValidationException e) {
			// Saved so evaluateAssertionType can rethrow the same error later.
			compilationException = e;
			throw e;
		} finally {
			this.getProcessor().setUnderEvaluationHasFallbackValue(underEvaluationHasFallbackValue);
			this.getProcessor().setUnderEvaluationUncoveredDimensionalAspects(underEvaluationUncoveredDimensionalAspects);
			this.getProcessor()
					.setUnderEvaluationUncoveredNonDimensionalAspects(underEvaluationHasUncoveredNonDimensionalAspects);
		}
	}

	@Override
	public Collection<? extends XBRLVariableResourceUse> getAssertionMessageVariables() {
		Set<XBRLVariableResourceUse> ret = new HashSet<>();
		for (net.sf.saxon.s9api.QName temp : this.getBindableVariableNames()) {
			ret.add(this.getVariableUse(XMLTools.javaxQName(temp)));
		}
		XBRLVariableInternal internalVariable = new XBRLVariableInternal(this.getProcessor(),
				new XdmAtomicValue(expression));
		ret.add(new XBRLVariableResourceUse(va_test_expression, internalVariable, null));
		return ret;
	}

	@Override
	public XdmItem getAssertionContextItem() {
		// Same context item as used for every bind in evaluateAssertionType.
		return this.getEvaluationContext().getDocument();
	}

	@Override
	public void collectAssertionVariablenames(HashSet<QName> ret) {
		// Message variable names are all bindable variables plus va:test-expression.
		for (net.sf.saxon.s9api.QName temp : this.getBindableVariableNames()) {
			ret.add(XMLTools.javaxQName(temp));
		}
		ret.add(va_test_expression);
	}

	/**
	 * Returns the test expression of this assertion, read once from the test
	 * attribute
	 *
	 * @return the test expression or null if there is no test attribute
	 */
	@Override
	public String getExpression() {
		// The expression is cached after the first successful read. A missing test attribute
		// leaves it null and is looked up again on each call.
		if (this.expression == null) {
			XBRLAttribute attributeFind = this.getAttribute(test);
			if (attributeFind != null) {
				// the below works only if expression is an attribute to
				// standard QName not a child element
				this.expression = attributeFind.getStringValue();
			}
		}
		return this.expression;
	}

	@Override
	public String getErrorIdentification() {
		return Messages.getString("AssertionTypeValue") + " '" + this.getAssertionID() + "' XPath: '"
				+ this.getExpression() + "'";
	}

	/**
	 * Defining a minimal resource concept from a standard resource
	 */
	@Override
	public XBRLResource getResource() {
		return this;
	}

	/**
	 * Returns the XBRL Resource Type name (i.e. variable, assertion, etc)
	 *
	 * @return A XBRL Formula Resource type name to represent in a user
	 *         interface
	 */
	@Override
	protected String getResourceTypeName() {
		return Messages.getString("AssertionTypeValue");
	}

	@Override
	public void clear() throws Throwable {
		// After this, evaluateAssertionType returns no results until staticAssertionCheck compiles
		// the expression again.
		if (assertionExec != null) {
			assertionExec = null;
		}
		super.clear();
	}

}
