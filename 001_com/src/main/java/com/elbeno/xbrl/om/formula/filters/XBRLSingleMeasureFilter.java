/*
 * Builds an XPath test that keeps numeric facts whose unit has exactly one numerator measure, no
 * denominator, and a measure name equal to the filter's measure, and tags it with the unit aspect.
 * The measure comes from XBRLFormulaFilterCommon.getQName, which also records the variables it
 * refers to in requiredVars for collectVariables. Compilation runs in the constructor, and any
 * XFValidationException propagates to the caller.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Implementation of the single measure filter
 * 
 *
 */
public class XBRLSingleMeasureFilter extends XBRLFormulaFilterBase {
	private static final long serialVersionUID = -3561236448377911135L;

	public static final QName resourceName=new QName("http://xbrl.org/2008/filter/unit","singleMeasure","uf");
	
	private String xpathTerm=null;
	
	private HashSet<QName> requiredVars=new HashSet<QName>();
			
	public XBRLSingleMeasureFilter(XBRLFormulaProcessor processor,XBRLResource definition) throws XFValidationException {
		super(processor, definition);
		compileFilter();
	}

	@Override
	protected boolean compileFilter(Collection<net.sf.saxon.s9api.QName> vars) throws XFValidationException {
		StringBuilder sb=new StringBuilder();
		
		XBRLFormulaFilterCommon.ClsEvaluationResult qn=XBRLFormulaFilterCommon.getQName("_rs__uf:measure/_rs__uf:*[1]",this,this,requiredVars,vars);
			
		// A literal measure becomes QName("ns","local"), so namespace N and local name EUR gives
		// QName("N","EUR"). Expression mode splices the expression text in unchanged. Any other
		// mode leaves xpathTerm as the empty string.
		switch (qn.mode) {
			case QNAME:
				sb.append("_rs__xfi:is-numeric(_rs__fn:node-name(.)) and count(_rs__xfi:unit-numerator(_rs__xfi:unit(.))) eq 1 and count(_rs__xfi:unit-denominator(_rs__xfi:unit(.))) eq 0 and _rs__xfi:measure-name(_rs__xfi:unit-numerator(_rs__xfi:unit(.))[1]) eq QName(\""+qn.qname.getNamespaceURI()+"\",\""+qn.qname.getLocalName()+"\")");
				break;
			case EXPRESSION:
				sb.append("_rs__xfi:is-numeric(_rs__fn:node-name(.)) and count(_rs__xfi:unit-numerator(_rs__xfi:unit(.))) eq 1 and count(_rs__xfi:unit-denominator(_rs__xfi:unit(.))) eq 0 and _rs__xfi:measure-name(_rs__xfi:unit-numerator(_rs__xfi:unit(.))[1]) eq "+qn.expression);
				break;
			default:
				break;
		}
		
		xpathTerm=sb.toString();
		
		return true;
	}
	
	@Override
	public Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.UNIT);
	}

	@Override
	public String getXPathTerm(Collection<net.sf.saxon.s9api.QName> vars) throws XFValidationException {
		// When compilation was deferred, it is retried here with the variables now in scope. The
		// deferral flag stays set until a compile succeeds, so a later call tries again.
		if (bDelayedCompilation) {
			bIsCompiled=compileFilter(vars);
			bDelayedCompilation=!bIsCompiled;
		}
		return xpathTerm;
	}

	@Override
	public void collectVariables(Collection<QName> vars,Collection<net.sf.saxon.s9api.QName> XPathVars) {
		vars.addAll(requiredVars);
	}

	@Override
	public int getFilterWeight() {
		return getProcessor().getFilterOrderInstance().getFilterWeight(this.getClass());
	}

	@Override
	public boolean isDTSDependantOnly() {
		return false;
	}

	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
		return null;
	}

}
