/*
 * Builds the XPath test that match filters contribute to formula evaluation. The processor
 * constructor first reads the QName in the "variable" attribute. It then fills the subclass's
 * template by replacing #variable, #op and #any, and stores the result in xPathTerm, which
 * getXPathTerm returns unchanged. compileFilter adds no further work and reports success.
 * collectVariables reports the read variable as the one dependency, and the tooltip joins the
 * subclass's type and extra text into HTML.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;

import javax.xml.namespace.QName;

public abstract class XBRLMatchAbstractFilter extends XBRLFormulaFilterBase {

	private static final long serialVersionUID = -7567115259728006795L;

	public static final QName variable=new QName("variable");
	public static final QName matchAny=new QName("matchAny");
	/**
	 * Stays null when the DTSContainer constructor is used, because only the processor constructor
	 * compiles the template; the same holds for varName.
	 */
	protected String xPathTerm=null;
	private QName varName=null;
	
	public XBRLMatchAbstractFilter(DTSContainer container) {
		super(container);
	}

	@Override
	boolean compileFilter(Collection<net.sf.saxon.s9api.QName> predefinedVars) throws XFValidationException {
		return true;
	}

	public boolean isMatchAny() {
		return this.getAttributeBooleanValue(matchAny,false);
	}

	/**
	 * readVariable must run before compileExpression, because compileExpression dereferences
	 * varName and would throw on null.
	 */
	public XBRLMatchAbstractFilter(XBRLFormulaProcessor processor, XBRLResource resource,String XPathTemplate) {
		super(processor,resource);
		readVariable();
		compileExpression(XPathTemplate,isMatchAny()?"some":"every");
		
	}
	
	private void compileExpression(String XPathTemplate, String matchAnyType) {
		String prefix=varName.getPrefix();
		// String.replace swaps every occurrence. For variable "v:x" with matchAny true, "#op $i in
		// ($#variable)" becomes "some $i in ($v:x)" and "#any" becomes "true()". An unprefixed
		// name gives "$x".
		this.xPathTerm=XPathTemplate.replace("#variable",((prefix!=null && !prefix.isEmpty())?(varName.getPrefix()+":"):"")+varName.getLocalPart()).replace("#op", matchAnyType).replace("#any", isMatchAny()?"true()":"false()");
	}

	private void readVariable() {
		varName=getVariableName(this);
	}

	/**
	 * javax QName keeps an empty, non-null prefix for unprefixed names, so length() is enough. The
	 * rebuilt QName keeps only the local part, under the empty namespace URI.
	 */
	private QName getVariableName(XBRLResource resource) {
		QName varName=resource.getAttributeQNameValue(variable);
		if(varName.getPrefix().length()==0){
			varName=new QName("",varName.getLocalPart());
		}
		return varName;
	}


	@Override
	public void collectVariables(Collection<QName> dependant, Collection<net.sf.saxon.s9api.QName> create) {
		// Only adds to dependant and leaves create untouched, so this filter declares no variables
		// of its own.
		dependant.add(varName);
	}
	
	@Override
	public String getXPathTerm(Collection<net.sf.saxon.s9api.QName> predefinedVars) {
		return xPathTerm;
	}
	
	@Override
	public String getToolTipText(){
		StringBuilder sb=new StringBuilder();
		sb.append("<html><body><p>");

		sb.append(getFilterToolTipType());
		if(varName!=null){
			sb.append("<br/>");
			sb.append(Messages.getString("XBRLMatchAbstractFilter.variable"));
			sb.append(": ");
			sb.append(XMLTools.qnameToString3(varName));
		}
		String extraInfo = getFilterToolTipExtra();
		if(extraInfo!=null){
			sb.append("<br/>");
			sb.append(extraInfo);
		}
		sb.append("</p></body></html>");
		return sb.toString();
	}

	protected abstract String getFilterToolTipType();
	protected abstract String getFilterToolTipExtra();
}
