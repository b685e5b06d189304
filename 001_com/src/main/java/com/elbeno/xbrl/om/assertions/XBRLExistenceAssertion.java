package com.elbeno.xbrl.om.assertions;

import com.elbeno.xbrl.om.assertions.errors.XFxbrleaeVariableReferenceNotAllowed;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.TraceVariablesBind;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLVariableFormulaEvaluable;
import com.elbeno.xbrl.om.formula.XBRLVariableInternal;
import com.elbeno.xbrl.om.formula.XBRLVariableParameter;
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

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.trans.XPathException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Representation of an existence assertion resource
 *
 */
public class XBRLExistenceAssertion extends XBRLAssertion implements HasAssertionId {
	/**
	 * transient, so after deserialization this is null until staticAssertionCheck runs again.
	 * Until then evaluation takes the count-only branch, as if there were no test expression.
	 */
	private static final long serialVersionUID = 8082402690727293683L;
	private static final Logger log = LogManager.getLogger(XBRLExistenceAssertion.class);
	public static final QName test = new QName("test");
	/**
	 * QName of the element defining the Existence Assertion Resource
	 */
	public static final QName resourceName = new QName("http://xbrl.org/2008/assertion/existence", "existenceAssertion",
			"ea");
	private transient XPathExecutable assertionExec = null;
	private String expression = null;
	private String assertionID = null;
	/**
	 * QName of the test-expression assertion message variable
	 */
	public static final QName ea_test_expression = new QName("http://xbrl.org/2008/assertion/existence",
			"test-expression", "ea");
	/**
	 * The cardinality of the bind
	 */
	private int cardinality = -1;

	/**
	 * Create an existence assertion from it's resource
	 *
	 * @param processor the processor maintaining this resource
	 * @param resource  the resource to turn into an assertion
	 * @throws XFValidationException if the resource cannot be turned into an
	 *                               assertion
	 */
	public XBRLExistenceAssertion(XBRLFormulaProcessor processor, XBRLResource resource) throws XFValidationException {
		super(processor, resource);
	}

	/**
	 * Evaluate the assertion. All bind cycles are executed and the successful
	 * ones are counted; a single result is produced from that count.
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
		if (log.isTraceEnabled()) {
			String lbl = this.getLabel();
			log.trace("Entering evaluate existence assertion: " + (lbl == null ? "(null) label" : lbl));
			log.trace("Existence assertion XPath expression: " + this.expression);
		}
		// When the property is "true", each result keeps a reference to the evaluated instance.
		// Any other value or a missing property stores null instead.
		boolean retainInputInstance = Boolean.parseBoolean(this.getContainer().getProperties().getProperty(
				"http://www.reportingstandard.com/FormulaProcessor/RetainInputInstanceOnAssertionResults"));
		List<XBRLAssertionResult> ret = new LinkedList<>();
		int evaluationCounter = 0;
		XBRLAssertionResult[] results;
		try {
			XPathCompiler compiler = this.getFPXPathCompiler(this.getXPathNamespaceContext(), this, true);
			// following bind to variables and param is done one time as this
			// should not change and needs to be
			// done only once (as this helps also debugging)
			Collection<QName> variables = this.declareVariables(compiler, true, true, null);
			if (log.isTraceEnabled()) {
				log.trace("Declared variables: ");
				for (QName temp : variables) {
					log.trace("  variable: " + temp);
				}
				log.trace("End of declared variables: ");
			}
			XPathSelector assertionSelector = null;
			// assertionExec stays null when there is no test attribute, because
			// staticAssertionCheck compiles nothing then.
			if (assertionExec != null) {
				// it is possible not to have an XPath expression on the
				// assertion
				assertionSelector = assertionExec.load();
			}
			// The count must be reset before the loop. getAssertionContextItem returns it, and the
			// test expression reads it after all bind cycles.
			cardinality = 0;
			XPathHelper ctlr = new XPathHelper(compiler, this, variables, this, evalContext);
			// The helper is installed only for this evaluation. The inner finally puts null back
			// even when a bind cycle or the test fails.
			this.getProcessor().setXPathHelper(ctlr);
			try {
				this.preparePreconditions(this);
				// do-while, so bindCycle runs at least once even when no tree is left afterwards.
				do {
					if (log.isTraceEnabled()) {
						log.trace("Executing bind cycle using controller");
					}
					boolean isAsserted = this.bindCycle(ctlr);
					if (isAsserted) {
						if (log.isTraceEnabled()) {
							log.trace("Binding variables to evaluated values");
						}
						// Only successful bind cycles are counted. For example, 3 successful
						// cycles out of 5 give cardinality 3.
						cardinality++;
					}
					if (log.isTraceEnabled()) {
						log.trace("Checking for another bind cycle");
					}
				} while (this.tree != null && this.tree.hasNext());
				if (assertionSelector != null) {
					// now calculate the result
					XdmItem currentNode = this.getAssertionContextItem();
					assertionSelector.setContextItem(currentNode);
					TraceVariablesBind bind = this.bindLastEvaluatedVariableValues(assertionSelector,
							super.requiredVariables, currentNode);
					boolean assertionResult = assertionSelector.effectiveBooleanValue();
					XBRLAssertionResult result = new XBRLAssertionResult(this, assertionResult, evaluationCounter,
							retainInputInstance ? instance : null, null);
					result.setTraceVariablesInformation(bind);
					result.setExpression(this.getExpression());
					// A result is kept unless its outcome (OK or not OK) is configured to be
					// ignored.
					if ((result.isNotOk() && !this.isIgnoreResultNotOk())
							|| ((result.isOK() && !this.isIgnoreResultOk()))) {
						ret.add(result);
					}
					if (log.isTraceEnabled()) {
						log.trace("End of assertion evaluation returning " + assertionResult);
					}
				} else {
					// Without a test expression, the result is OK exactly when at least one bind
					// cycle succeeded. ". != 0" is recorded so messages show that implied test.
					XBRLAssertionResult result = new XBRLAssertionResult(this, this.cardinality != 0, evaluationCounter,
							retainInputInstance ? instance : null, null);
					result.setTraceVariablesInformation(new TraceVariablesBind(this.getAssertionContextItem()));
					result.setExpression(". != 0");
					if ((result.isNotOk() && !this.isIgnoreResultNotOk())
							|| ((result.isOK() && !this.isIgnoreResultOk()))) {
						ret.add(result);
					}
					if (log.isTraceEnabled()) {
						log.trace("End of assertion evaluation returning true");
					}
				}
				results = ret.toArray(new XBRLAssertionResult[ret.size()]);
			} finally {
				this.getProcessor().setXPathHelper(null); // restore external
			}
		} catch (SaxonApiException e) {
			if (log.isTraceEnabled()) {
				log.trace("SaxonApiException received");
			}
			// XPath errors become validation errors. Any other Saxon failure is rethrown
			// unchecked.
			if (e.getCause() instanceof XPathException) {
				if (log.isTraceEnabled()) {
					log.trace("Cause is XPathException. fired as XFValidationException");
				}
				XPathException inner = (XPathException) e.getCause();
				throw new XFValidationException(inner);
			}
			if (log.isTraceEnabled()) {
				log.trace("Fired as RuntimeException");
			}
			throw new RuntimeException("SaxonApiException during formula execution.", e);
		} finally {
			// The bind tree is cleared and dropped on every exit, so the next evaluation never
			// reuses its state.
			if (this.tree != null) {
				this.tree.clear();
				this.tree = null; // (for safety)
			}
			// possible optimization to be done per assertion though not
			// mandated
			XFIImplicitFilterOptimizer implicitFilter = this.getXFIImplicitFilterOptimizer();
			if (implicitFilter != null) {
				implicitFilter.reset();
				implicitFilter.clear();
			}
		}
		return results;
	}

	@Override
	public String getAssertionID() {
		// The identifier is computed on first use and cached.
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
		String expression = this.getExpression();
		// With no test expression, nothing is compiled or checked.
		if (expression != null) {
			this.assertionExec = XBRLFormulaProcessor.compileExpressionAndCollectRequiredVariables(expression,
					this.requiredVariables, this.getBindableVariableNames(), this.getXPathNamespaceContext(), this);
			this.getProcessor().addCompiledXPathExecutable(assertionExec);
			// The test runs once after all bind cycles, not once per bind. It may therefore refer
			// only to parameters, and any other variable reference is rejected.
			for (QName varName : this.requiredVariables) {
				XBRLVariableFormulaEvaluable otherResource = this.getVariableResource(varName);
				if (!(otherResource instanceof XBRLVariableParameter)) {
					throw new XFxbrleaeVariableReferenceNotAllowed();
				}
			}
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
		// Exposes the test expression text to assertion messages as ea:test-expression.
		ret.add(new XBRLVariableResourceUse(ea_test_expression, internalVariable, null));
		return ret;
	}

	@Override
	public XdmItem getAssertionContextItem() {
		// This is the number of successful bind cycles from the last evaluation, and -1 before any
		// evaluation.
		return new XdmAtomicValue(this.cardinality);
	}

	@Override
	public void collectAssertionVariablenames(HashSet<QName> ret) {
		ret.add(ea_test_expression);
	}

	@Override
	public String getExpression() {
		if (this.expression == null) {
			// A missing test attribute leaves the field null, so the attribute is looked up again
			// on every call.
			if (this.getAttribute(XBRLExistenceAssertion.test) != null) { // it
																		  // may
																		  // be a
																		  // greedy
																		  // assertion
				// the below works only if expression is an attribute to standard
				// QName not a child element
				this.expression = this.getAttribute(XBRLExistenceAssertion.test).getStringValue();
			}
		}
		return this.expression;
	}

	@Override
	public String getErrorIdentification() {
		return Messages.getString("AssertionTypeExistence") + " '" + this.getAssertionID() + "' XPath: '"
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
		return Messages.getString("AssertionTypeExistence");
	}

	@Override
	public void clear() throws Throwable {
		// After this, the assertion needs staticAssertionCheck again before a test can be
		// evaluated.
		if (assertionExec != null) {
			assertionExec = null;
		}
		super.clear();
	}

}
