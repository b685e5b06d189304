/*
 * Evaluates an XPath expression stored in the resource's severity attribute and maps its string
 * result to an assertion severity of OK, WARNING or ERROR. The expression is compiled on the first
 * call, and compilation also records which variables it references. Each evaluation binds those
 * variables from the processor's parameters and the assertion's message variables, then runs the
 * expression against the assertion's context item. Saxon failures are rethrown as validation or
 * runtime exceptions.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLFormulaResource;
import com.elbeno.xbrl.om.formula.XBRLVariableResourceUse;
import com.elbeno.xbrl.om.formula.functions.errors.XFFEInvalidFunctionUse;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.HashSet;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.trans.XPathException;

public class XBRLAssertionSeverityExpression extends XBRLFormulaResource {
	private static final long serialVersionUID = -3774993148188392640L;
	/**
	 * Qualified name of the resource element, in the assertion-severity namespace with prefix
	 * "sev".
	 */
	public static final QName resourceName = new QName("http://xbrl.org/2022/assertion-severity",
			"expression",
			"sev");
	/**
	 * Unqualified attribute name whose value is the XPath severity expression.
	 */
	public static final QName severity = new QName("", "severity", "");

	/**
	 * Cached compiled expression, built on the first call to evaluateSeverityExpression and reused
	 * afterwards.
	 */
	private XPathExecutable executable = null;
	/**
	 * Names of the variables the compiled expression references, filled once during compilation.
	 */
	private java.util.HashSet<QName> requiredVariables = new java.util.HashSet<QName>();

	public XBRLAssertionSeverityExpression(XBRLFormulaResource assertionSeverityExpressionResource) {
		super(assertionSeverityExpressionResource);
	}

	public XBRLAssertionSeverityExpression(XBRLFormulaProcessor xbrlFormulaProcessor, XBRLResource assertionSeverityExpressionResource) {
		super(xbrlFormulaProcessor, assertionSeverityExpressionResource);
	}
	
	/** 
	 * Evaluates the severity expression for an assertion evaluation.
	 * @param context the message context for this assertion evaluation
	 * @return the {@code SEVERITY} to be used for this assertion
	 * @throws XFValidationException if anything goes wrong
	 */
	public XBRLAssertionResult.Severity evaluateSeverityExpression(final XBRLMessageContext context) throws XFValidationException {
		// Compilation happens once per instance, so the in-scope variable names come from the
		// first context only.
		if (executable == null) {
			executable = XBRLFormulaProcessor.compileExpressionAndCollectRequiredVariables(getXPathExpression(), 
					requiredVariables, 
					inScopeVariableNames(context),
					this.getXPathNamespaceContext(),
					this);
		}
		try {
			XPathSelector selector = executable.load();
			selector.setContextItem(context.getAssertionContextItem());
			selector.setURIResolver(this.getContainer().getDTSURIResolver());
			//bind "required" variable values
			HashSet<XBRLVariableResourceUse> bindings = new HashSet<>();
			// Merging both sources into a HashSet collapses duplicates by equality.
			bindings.addAll(context.getProcessor().getParametersForBinding());
			bindings.addAll(context.getAssertionMessageVariables());
			// Each required name is bound to the first use with that name found while iterating
			// the set. A name with no matching use is left unbound.
			for (QName varName : requiredVariables) {
				for (XBRLVariableResourceUse vru : bindings) {
					if (vru.getVariableName().equals(varName)) {
						selector.setVariable(vru.getVariableS9APIQName(), vru.getLastEvaluatedValue(vru.getVariableResource().getXMLFragment(), bindings));
						break;
					}
				}
			}
			//now compute its value
			XdmItem expressionValue = selector.evaluateSingle();
			// An empty result yields null and, like any text other than the three exact uppercase
			// words, raises the invalid-result error.
			String strVal = expressionValue == null ? null : expressionValue.getStringValue();
			if ("OK".equals(strVal)) {
				return XBRLAssertionResult.Severity.OK;
			} else if ("WARNING".equals(strVal)) {
				return XBRLAssertionResult.Severity.WARNING;
			} else if  ("ERROR".equals(strVal)) {
				return XBRLAssertionResult.Severity.ERROR;
			} else {
				throw new XFseveAssertionSeverity2_0InvalidSeverityExpressionResultError(this, "error");
			}
		} catch (SaxonApiException e) {
			// Function misuse and XPath errors are unwrapped into validation exceptions. Any other
			// Saxon failure becomes a runtime exception.
			if (e.getCause() instanceof XFFEInvalidFunctionUse) {
				throw new XFValidationException((XFFEInvalidFunctionUse)e.getCause());
			}
			if (e.getCause() instanceof XPathException) {
				throw new XFValidationException((XPathException)e.getCause());
			}
			throw new XFRuntimeException(e);
		}
	}
	
	/**
	 * Merges processor variable names with the assertion's variable names and converts them to
	 * Saxon QNames for the compiler.
	 */
	private Collection<net.sf.saxon.s9api.QName> inScopeVariableNames(final XBRLMessageContext context) {
		java.util.HashSet<QName> inScope = new java.util.HashSet<>();
		this.getProcessor().collectVariables(inScope);
		context.collectAssertionVariablenames(inScope);
		java.util.HashSet<net.sf.saxon.s9api.QName> answer = new java.util.HashSet<>();
		for (QName variable : inScope) {
			answer.add(XMLTools.saxonQName(variable));
		}
		return answer;
	}

	public String getXPathExpression() {
		return this.getAttributeValue(severity);
	}
}
