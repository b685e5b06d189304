/*
 * Dimension filter that tests candidate items against a left item with a d-equal-except
 * comparison. The constructor builds the expression from the except QNames. setLeft stores the
 * parent resolver and reads left from the named variable. matches compiles on first use and then
 * compares each candidate with left. $leftXYZ and $rightXYZ are bound on the selector directly,
 * while the parent resolver's variables are declared at compile time.
 */
package com.elbeno.xbrl.formula;

import com.elbeno.xbrl.om.XBRLNamespaceContext;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathVariableResolver;

import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;

public class FlFilterDim implements XPathVariableResolver
{
	//This resolver will give the value of the variables declared in the parent
	//context of the start of the current filter
	private FlVariableResolver resolver=null;
	
	private Object  left = null;
	private Object  right = null;
	private String 					strXPath = null;
	private XPathSelector 			xpathExpression=null;
	/**
	 * Variable read from the parent resolver in setLeft to supply left.
	 */
	private QName					variable = null;
	private FlFormulaProcessor		fp=null;
	/**
	 * Set only by a successful compile; while it stays false, compile retries on each call and
	 * matches throws with compileError as the cause.
	 */
	private boolean					compiled=false;
	private SaxonApiException		compileError=null;
	
	public FlFilterDim(FlFormulaProcessor fp,QName variable,QName[] except)
	{
		this.fp=fp;
		this.variable = variable;
		
		// A null except array leaves strXPath unset.
		if (except==null) return;
		
		// Example: except {nsA}x and {nsB}y give
		// d-equal-except($leftXYZ,$rightXYZ,(QName("nsA","x"),QName("nsB","y"))) with the prefix
		// as written; an empty array gives ().
		StringBuffer xpath = new StringBuffer("_rs__xfid:d-equal-except($leftXYZ,$rightXYZ,(");
        for (int i=0;i<except.length;i++)
        {
            QName exceptNS = except[i]; 

            if (i>0) xpath.append(",");
            xpath.append("QName(\"");
            xpath.append(exceptNS.getNamespaceURI());
            xpath.append("\",\"");
            xpath.append(exceptNS.getLocalPart());
            xpath.append("\")");
        }
        xpath.append("))");
        this.strXPath= xpath.toString();
	}
	
	private void compile() 
	{
		if (!compiled) 
		{
			XPathCompiler xPathCompiler = fp.getContainer().getConfiguration().newXPathCompiler();
			IndependentContext context = (IndependentContext) xPathCompiler.getUnderlyingStaticContext();

			FunctionLibrary functionLibrary = context.getFunctionLibrary();
			// The current function libraries are copied into a new list, unpacking one level if it
			// is already a list, and that list then replaces the context's library.
			FunctionLibraryList functionLibraryList =new FunctionLibraryList();
			
			if (functionLibrary instanceof FunctionLibraryList){
				FunctionLibraryList fll=(FunctionLibraryList)functionLibrary;
				for (int i=0;i<fll.libraryList.size();i++) functionLibraryList.addFunctionLibrary(fll.get(i));
			}
			else functionLibraryList.addFunctionLibrary(functionLibrary);
			context.setFunctionLibrary(functionLibraryList);
	
			context.setNamespaceResolver(new XBRLNamespaceContext());
			xPathCompiler.declareVariable(new net.sf.saxon.s9api.QName("leftXYZ"));
			xPathCompiler.declareVariable(new net.sf.saxon.s9api.QName("rightXYZ"));
			// This reads resolver, so compile depends on setLeft having run first.
			resolver.declareVariables(xPathCompiler);
			
			try {
				xpathExpression = xPathCompiler.compile(strXPath).load();
				compiled=true;
			} catch (SaxonApiException e) {
				compileError=e;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Must follow setLeft, which sets the resolver and left. Only items that pass the xbrli:item
	 * test reach the d-equal-except comparison; any other item is kept.
	 */
	protected boolean matches(XdmItem item) throws FormulaRuntimeException
	{
		compile();
		if (!compiled) throw new FormulaRuntimeException("Compiling filter SaxonApiException is",compileError);
		// Stored before the item test, so resolveVariable returns this candidate even when the
		// test skips it.
		this.right=item;
		{
			XPathCompiler xPathCompilerSel = fp.getContainer().getConfiguration().newXPathCompiler();
			IndependentContext xPathStaticContextSel = (IndependentContext) xPathCompilerSel.getUnderlyingStaticContext();
			xPathStaticContextSel.setNamespaceResolver(new XBRLNamespaceContext());
			try {
				XPathSelector xPathExpressionSel = xPathCompilerSel.compile("self::schema-element(_rs__xbrli:item)").load();
				xPathExpressionSel.setContextItem(item);
				// Candidates that are not item elements are kept without comparison.
				if (!xPathExpressionSel.effectiveBooleanValue()) return true;
				// A left that is not an XDM value, including null after setLeft rejected it, is
				// bound as the empty sequence.
				xpathExpression.setVariable(new net.sf.saxon.s9api.QName("leftXYZ"), this.left instanceof XdmValue ? (XdmValue)this.left : XdmEmptySequence.getInstance());
				xpathExpression.setVariable(new net.sf.saxon.s9api.QName("rightXYZ"), item);
				return xpathExpression.effectiveBooleanValue();
			} catch (SaxonApiException e) {
				throw new FormulaRuntimeException("Evaluating filter SaxonApiException is",e);
			}
		}
	}

	@Override
	public Object resolveVariable(QName variableName) 
	{
		if (("".equals(variableName.getNamespaceURI())) && ("leftXYZ".equals(variableName.getLocalPart()))) return this.left;
		if (("".equals(variableName.getNamespaceURI())) && ("rightXYZ".equals(variableName.getLocalPart()))) return this.right;
		return this.resolver.resolveVariable(variableName);
	}

	/**
	 * Stores the parent resolver and reads left from the variable. A left item that is not an item
	 * element, or whose test fails, becomes null; a value that is not a single item is kept as it
	 * is.
	 */
	public void setLeft(FlVariableResolver parentResolver)
	{
		resolver=parentResolver;
		XPathCompiler xPathCompilerSel = fp.getContainer().getConfiguration().newXPathCompiler();
		IndependentContext xPathStaticContextSel = (IndependentContext) xPathCompilerSel.getUnderlyingStaticContext();
		xPathStaticContextSel.setNamespaceResolver(new XBRLNamespaceContext());
		this.left=parentResolver.resolveVariable(variable);
		if (this.left instanceof XdmItem)
			try {
				XPathSelector xPathExpressionSel = xPathCompilerSel.compile("self::schema-element(_rs__xbrli:item)").load();
				xPathExpressionSel.setContextItem((XdmItem)this.left);
				if (!xPathExpressionSel.effectiveBooleanValue()) this.left=null;
			} catch (SaxonApiException e) {
				this.left=null;
				e.printStackTrace();
			}
			
	}
}
