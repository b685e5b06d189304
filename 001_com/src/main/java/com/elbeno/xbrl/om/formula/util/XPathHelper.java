package com.elbeno.xbrl.om.formula.util;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.formula.XBRLVariableSetResource;
import com.elbeno.xbrl.om.formula.XMLEvaluationContextProvider;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.sax.XBRLTreeModelSchema;
import com.saxonica.config.EnterpriseConfiguration;

import java.util.Collection;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;

public class XPathHelper {
	/**
	 * Compiler used for expressions given as strings.
	 */
	private XPathCompiler compiler;
	/**
	 * XFValidationSet provides us with Variable naming scoped. When we need to evaluate a XPathExpression,
	 * we associate the Expression with ValidationSet.
	 */
	private XBRLVariableSetResource set;
	/**
	 * Collection of variables that we need to set.
	 */
	private Collection<QName> declaredVariables;
	/**
	 * Contains Context Provider in current evaluation.
	 */
	private XMLEvaluationContextProvider contextProvider;
	
	/**
	 * Evaluation context holding the values evaluated so far.
	 */
	private XBRLEvaluationContext evalContext;

	public XPathHelper(XPathCompiler compiler, XBRLVariableSetResource set,
			Collection<QName> declaredVariables, XMLEvaluationContextProvider contextProvider, XBRLEvaluationContext evalContext) throws XFValidationException {
		super();
		this.compiler = compiler;
		this.set = set;
		this.declaredVariables = declaredVariables;
		this.contextProvider = contextProvider;
		this.evalContext = evalContext;
		// The cast requires a Saxon Enterprise configuration. The tree model is set on that shared
		// configuration's parse options, so later parses through it use it as well. getContainer()
		// reads set, so set must be assigned before this line.
		EnterpriseConfiguration cfg = (EnterpriseConfiguration) this.getCompiler().getUnderlyingStaticContext().getConfiguration();
		cfg.getParseOptions().setModel(new XBRLTreeModelSchema(XBRLDocument.getTreeModel(), this.getContainer()));
	}

	public XBRLEvaluationContext getXBRLEvaluationContext() {
		return evalContext;
	}
	public XMLEvaluationContextProvider getContextProvider() {
		return contextProvider;
	}
	
	/**
	 * Sets the document of current {@link #getContextProvider()} as ContextItem and evaluates
	 * the XPathExpression as a single {@link XdmItem}
	 * @param selector
	 * @return value
	 */
	public XdmItem evaluateNode(XPathSelector selector){
		try {
			XdmNode node = getContextProvider().getEvaluationContext().getDocument();
			// Variables are rebound on every call, so a reused selector sees the values evaluated
			// since its last use.
			getSet().bindLastEvaluatedVariableValues(selector, declaredVariables, node);
			selector.setContextItem(node);
			XdmItem item = selector.evaluateSingle();
			return item;
		} catch (SaxonApiException e) {throw new IllegalStateException(e);}
	}
	public XdmItem evaluateNode(String selector){
		try{
			XdmNode node = getContextProvider().getEvaluationContext().getDocument();
			// The string is compiled again on every call. Callers that evaluate repeatedly should
			// pass a loaded XPathSelector instead.
			XPathExecutable exe = compiler.compile(selector);
			XPathSelector sel = exe.load();
			getSet().bindLastEvaluatedVariableValues(sel, declaredVariables, node);
			sel.setContextItem(node);
			return sel.evaluateSingle();
		}catch(SaxonApiException e){throw new IllegalStateException(e);}
	}
	
	/**
	 * The expression must yield an item. A null from evaluateNode throws NullPointerException
	 * here.
	 */
	public String evaluateString(String selector){
		return evaluateNode(selector).getStringValue();
	}

	public XBRLVariableSetResource getSet() {
		return set;
	}
	public DTSContainer getContainer() {
		return getSet().getContainer();
	}
	public XPathCompiler getCompiler() {
		return compiler;
	}
	public XdmValue evaluateList(String selector) {
		try{
			XdmNode node = getContextProvider().getEvaluationContext().getDocument();
			XPathExecutable exe = compiler.compile(selector);
			XPathSelector sel = exe.load();
			getSet().bindLastEvaluatedVariableValues(sel, declaredVariables, node);
			sel.setContextItem(node);
			// Returns the whole sequence, which may be empty.
			return sel.evaluate();
		}catch(SaxonApiException e){throw new IllegalStateException(e);}
	}
	
	
	public XdmValue evaluateList(XPathSelector sel) {
		try{
			XdmNode node = getContextProvider().getEvaluationContext().getDocument();
			getSet().bindLastEvaluatedVariableValues(sel, declaredVariables, node);
			sel.setContextItem(node);
			return sel.evaluate();
		}catch(SaxonApiException e){throw new IllegalStateException(e);}
	}
	
	/**
	 * Binds the last evaluated variable values and evaluates {@link XPathSelector#effectiveBooleanValue()}
	 * @param sel
	 * @return effectiveBooleanValue()
	 * @throws XFValidationException by cause of XPathException within this call.
	 */
	public boolean evaluateBoolean(XPathSelector sel) throws XFValidationException{
		try{
			XdmNode node = getContextProvider().getEvaluationContext().getDocument();
			getSet().bindLastEvaluatedVariableValues(sel, declaredVariables, node);
			sel.setContextItem(node);
			return sel.effectiveBooleanValue();
		}catch(SaxonApiException e){
			if(e.getCause() instanceof XPathException){
				throw new XFValidationException((XPathException) e.getCause());
			}
			// Any other SaxonApiException is wrapped so that it is reported as well.
			throw new XFValidationException(new XPathException(e));
		}
	}
	
}
