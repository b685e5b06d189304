/*
 * Builds an XPath test that keeps a fact only when it has the same parent as the first item bound
 * to a named variable, and reports the location aspect as the one it covers. Construction compiles
 * the test at once: compileFilter reads the variable attribute, stores the QName and caches the
 * text. getXPathTerm returns that text unchanged, and collectVariables exposes the QName so the
 * named variable is recorded as a dependency.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Level;

/**
 * Implementation of the sibling filter
 * 
 *
 */
public class XBRLSiblingFilter extends XBRLFormulaFilterBase {
	private static final long serialVersionUID = 254946905518663498L;

	public static final QName resourceName=new QName("http://xbrl.org/2008/filter/tuple","siblingFilter","tf");

	public static final QName variable=new QName("variable");
	
	private String xpathTerm=null;
	private QName variableName=null;
	
	public XBRLSiblingFilter(XBRLFormulaProcessor processor,XBRLResource definition) {
		super(processor, definition);
		// A validation failure is logged as a warning, only when WARN is enabled, and is not
		// rethrown, so the filter is still created.
		try {
			compileFilter();
		} catch (XFValidationException e) {
			if (processor.getContainer().log.isEnabledFor(Level.WARN)) {
				processor.getContainer().log.warn("Compilation problems on filter: "+e.getMessage());
			}
		}
	}

	@Override
	public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> vars) {
		StringBuilder sb=new StringBuilder();
		variableName=getAttributeQNameValue(variable);
		
		// For variable v with no prefix the result is ".. is $v[1]/.."; with prefix p it is ".. is
		// $p:v[1]/..". The is operator compares the identity of the two parent nodes.
		sb.append(".. is $");
		if (variableName.getPrefix().length()>0) {
			sb.append(variableName.getPrefix());
			sb.append(":");
		}
		sb.append(variableName.getLocalPart());
		sb.append("[1]/..");
		
		xpathTerm=sb.toString();
		return true;
	}

	@Override
	public void collectVariables(Collection<QName> vars,Collection<net.sf.saxon.s9api.QName> XPathVars) {
		vars.add(variableName);
	}

	@Override
	public Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.LOCATION);
	}

	@Override
	public String getXPathTerm(Collection<net.sf.saxon.s9api.QName> vars) {
		return xpathTerm;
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
