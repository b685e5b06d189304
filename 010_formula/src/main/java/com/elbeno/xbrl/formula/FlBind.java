/*
 * Evaluates a boolean XPath test for a binding rule, compiled once with the processor's
 * configuration and run with the processor's instance document as the context item. Subclasses set
 * the expression and namespaces in their constructors. From matches they store the outer
 * FlVariableResolver in resolver and then call localEvaluate, because both compilation and
 * evaluation read it. Names returned by ownVariables are declared at compile time and bound on
 * each evaluation from this object's own resolveVariable; all other variables come from the outer
 * resolver.
 */
package com.elbeno.xbrl.formula;

import com.elbeno.xbrl.om.XBRLNamespaceContext;

import java.util.ArrayList;

import javax.xml.xpath.XPathVariableResolver;

import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;

public abstract class FlBind implements XPathVariableResolver
{
	//This resolver will give the value of the variables declared in the parent
	//context of the start of the current filter
	protected	FlFormulaProcessor	fp=null;
	/**
	 * Must be set before localEvaluate, because compile declares its variables on the compiler and
	 * every evaluation binds their values.
	 */
	protected FlVariableResolver	resolver=null;
	
	/**
	 * Built on the first localEvaluate and reused afterwards, so setExpression or setNamespace
	 * calls made after that have no effect.
	 */
	private XPathSelector			xpathExpression=null;
	private String						xpathStr = null;
	private XBRLNamespaceContext	namespaceContext=null;
	
	protected FlBind(FlFormulaProcessor fp)
	{
		this.fp=fp;
		if (this.namespaceContext==null) this.namespaceContext = new XBRLNamespaceContext();
	}
	
	/**
	 * Names, in no namespace, of the variables this binding answers itself in resolveVariable
	 * rather than through the outer resolver. None by default.
	 */
	protected String[] ownVariables()
	{
		return new String[0];
	}

	protected abstract boolean matches(ArrayList<FlVariable> variableArray,FlVariableResolver resolver) throws FormulaRuntimeException;
	
	protected void setNamespace(String prefix,String namespace)
	{
		this.namespaceContext.addNamespace(prefix, namespace);
	}
	
	protected void setExpression(String xpath)
	{
		this.xpathStr=xpath;
	}
	
	/**
	 * Evaluates the expression to a single item and converts that item to a Java boolean, so the
	 * expression must produce a boolean. Saxon exceptions are wrapped in FormulaRuntimeException.
	 */
	protected boolean localEvaluate() throws FormulaRuntimeException
	
	{
		try
		{

			compile();

			xpathExpression.setContextItem(fp.getInstance().getDocument());
			
			// Values are bound on every call because the compiled selector is reused across
			// evaluations. The binding's own variables take their values from resolveVariable.
			this.resolver.bindVariableValues(xpathExpression);
			for (String name : ownVariables()) {
				Object value = resolveVariable(new javax.xml.namespace.QName(name));
				// Nodes are wrapped as XDM values; anything else, including null before a subclass
				// has stored its nodes, is bound as the empty sequence.
				xpathExpression.setVariable(new net.sf.saxon.s9api.QName(name), value instanceof NodeInfo ? XdmValue.wrap((NodeInfo) value) : XdmEmptySequence.getInstance());
			}
			
			XdmItem xdmBoolItem = xpathExpression.evaluateSingle();
			
			return ((Boolean)(PJConverter.BooleanValueToBoolean.INSTANCE.convert(xdmBoolItem.getUnderlyingValue(), Boolean.class, null))).booleanValue();
		}
		catch (XPathException e)
		{
			throw new FormulaRuntimeException("Evaluating filter XPathException is",e);
		} catch (SaxonApiException e) {
			throw new FormulaRuntimeException("Evaluating filter SaxonApiException is",e);
		}
	}

	private void compile() throws SaxonApiException 
	{
		if (this.xpathExpression!=null) return;
		
		XPathCompiler testCompiler=fp.getContainer().getConfiguration().newXPathCompiler();
		
		IndependentContext localStaticContext = (IndependentContext) testCompiler.getUnderlyingStaticContext();
		
		FunctionLibrary functionLibrary = localStaticContext.getFunctionLibrary();
		// The static context's current libraries are copied into a new list, unpacking one level
		// if it already is a list, and that list replaces the original.
		FunctionLibraryList functionLibraryList =new FunctionLibraryList();
		
		if (functionLibrary instanceof FunctionLibraryList){
			FunctionLibraryList fll=(FunctionLibraryList)functionLibrary;
			for (int i=0;i<fll.libraryList.size();i++) 
				functionLibraryList.addFunctionLibrary(fll.get(i));
			}
		else functionLibraryList.addFunctionLibrary(functionLibrary);
		
				
		localStaticContext.setFunctionLibrary(functionLibraryList);
		localStaticContext.setNamespaceResolver(this.namespaceContext);
		resolver.declareVariables(testCompiler);
		// Own variables must be declared too, or compiling an expression that refers to them
		// fails.
		for (String name : ownVariables())
			testCompiler.declareVariable(new net.sf.saxon.s9api.QName(name));
		this.xpathExpression = testCompiler.compile(xpathStr).load();
	}	
}
