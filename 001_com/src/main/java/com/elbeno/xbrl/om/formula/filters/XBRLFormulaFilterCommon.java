package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLFormulaResource;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.value.QNameValue;

/**
 * Shared helpers for filters whose QName can be given either literally or as an expression.
 */
class XBRLFormulaFilterCommon {
	enum XBRLFormulaFilterCommonMode {
		QNAME,
		EXPRESSION,
	}

	static class ClsEvaluationResult {
		/**
		 * Set to QNAME only when qname is filled, and to EXPRESSION only when expression is
		 * filled.
		 */
		XBRLFormulaFilterCommonMode mode;
		String      expression;
		QNameValue  qname;
	}

	/**
	 * Universal method evaluating QName whereever it can be provided either as a construct or expression.
	 * 
	 * @param xpathAncestorAttribute - path used to locate the qname or qnameExpression element
	 * @param node - fragment the path is evaluated on
	 * @param xbrlFormulaResource - resource providing the namespace context for compiling XPath
	 * @param variableNames - collects the variables required by the expression
	 * @param xpathNames - collects the XPath names required by the expression
	 * 
	 * @return Either QName or Expression to locate QName runtime.
	 * 
	 * @throws XFValidationException
	 */
	static ClsEvaluationResult getQName( String xpathAncestorAttribute,
	        						  XMLFragment node,
	        						  XBRLFormulaResource xbrlFormulaResource,
	        					      Collection<QName> variableNames,
	        					      Collection<net.sf.saxon.s9api.QName> xpathNames) throws XFValidationException {

		// The path must select a node. Only its local name is checked below, so the element's
		// prefix does not matter.
		XdmNode locNode = (XdmNode) node.getXPath().evaluateNode(xpathAncestorAttribute);
		String evaluatedNode = locNode.getUnderlyingNode().getLocalPart();
		ClsEvaluationResult ret; 
		
		ret = new ClsEvaluationResult();
		ret.qname = null;
		ret.expression = null;

		// The expression is compiled now so its variables and XPath names are collected during
		// loading. Only the source text is kept, for evaluation later.
		if ("qnameExpression".equals(evaluatedNode)) {
			String xp = locNode.getStringValue();
			XBRLFormulaProcessor.compileExpressionAndCollectRequiredVariables(xp, variableNames, xpathNames, xbrlFormulaResource.getXPathNamespaceContext(), xbrlFormulaResource);
			ret.expression = xp;
			ret.mode = XBRLFormulaFilterCommonMode.EXPRESSION;
		} else if ("qname".equals(evaluatedNode)) {
			try {
	            // Relies on the node carrying a typed QName value.
	            ret.qname = (QNameValue) locNode.getTypedValue().getUnderlyingValue();
	            ret.mode = XBRLFormulaFilterCommonMode.QNAME;
	        } catch (SaxonApiException e) {
	            // On failure, qname stays null and mode is left unset; the result is still
	            // returned.
	            e.printStackTrace();
            }
		}
		
		// If the node is neither qname nor qnameExpression, both fields are null and mode is
		// unset.
		return ret;
	}

	
}
