/*
 * Base for formula linkbase resources that keeps a reference to the owning formula processor, plus
 * a set of variable names found while compiling its expressions. Constructors either take the
 * processor directly or copy it from another formula resource. The container-only constructor
 * leaves it null. XPath compilers are obtained through the processor.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLResource;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.value.QNameValue;

import org.apache.log4j.Logger;

public abstract class XBRLFormulaResource extends XBRLResource implements HasFormulaProcessor {

	public static Logger log=Logger.getLogger(XBRLFormulaResource.class);

	private static final long serialVersionUID = -5429071386550143316L;

	private XBRLFormulaProcessor fpProcessor;
	
	/*
	 * Seznam vseh spremenljivk, ki jih v svojem izrazu uporabi ta instanca.
	 */
	private Set<QNameValue> requiredVariablesDiscoveredDuringExpressionCompilation=new HashSet<QNameValue>();
	
	/**
	 * Being a set, the same QNameValue added twice is kept once, by QNameValue equality.
	 */
	public void addRequiredVariable(QNameValue qname){
		requiredVariablesDiscoveredDuringExpressionCompilation.add(qname);
	}
	
	/**
	 * Returns the live set, so callers see later additions and
	 * clearVariableSetDicoveredDuringExpressionCompilation empties it in place.
	 */
	public Set<QNameValue> getRequiredVariableSetDiscoveredDuringExpressionCompilation(){
		return requiredVariablesDiscoveredDuringExpressionCompilation;
	}
	
	public void clearVariableSetDicoveredDuringExpressionCompilation(){
		requiredVariablesDiscoveredDuringExpressionCompilation.clear();
	}
	
	public XBRLFormulaResource(DTSContainer container){
		super(container);
	}

	public XBRLFormulaResource(XBRLFormulaProcessor fp, XBRLExtendedLink extendedLink,XMLFragment xbrl) {
		super(extendedLink, xbrl);
		replace(xbrl);
		fpProcessor=fp;
	}

	public XBRLFormulaResource(XBRLFormulaResource clone){
		super(clone);
		fpProcessor=clone.getProcessor();
	}

	public XBRLFormulaResource(XBRLFormulaProcessor fp, XBRLResource clone){
		super(clone);
		fpProcessor=fp;
	}

	@Override
	public XBRLFormulaProcessor getProcessor() {
		return fpProcessor;
	}

	@Override
	public void clear() throws Throwable{
		// After clear, getProcessor returns null, so getFPXPathCompiler can no longer be used.
		if (fpProcessor!=null) fpProcessor=null;
		super.clear();
	}

	/**
	 * Delegates to the processor, which therefore must be set; forRS is passed through unchanged.
	 */
	protected XPathCompiler getFPXPathCompiler(NamespaceResolver namespaceContext,XMLFragment contextNode, boolean forRS){
		return this.getProcessor().getFPXPathCompiler(namespaceContext, contextNode, forRS);
	}

	public XBRLResource getResource() {
		return this;
	}
}
