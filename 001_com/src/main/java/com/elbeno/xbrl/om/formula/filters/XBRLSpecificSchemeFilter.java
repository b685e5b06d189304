/*
 * Builds an XPath test that keeps facts whose entity identifier scheme equals the filter's scheme
 * attribute, tagged with the entity-identifier aspect. The test is compiled once during
 * construction and cached. getXPathTerm returns the cached text for any variable set, and the
 * filter declares no variables of its own.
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
 * Implementation of the specific scheme filter
 * 
 *
 */
public class XBRLSpecificSchemeFilter extends XBRLFormulaFilterBase {
	private static final long serialVersionUID = 7242834431062334262L;

	public static final QName resourceName=new QName("http://xbrl.org/2008/filter/entity","specificScheme","ef");

	private String xpathTerm=null;
	
	public XBRLSpecificSchemeFilter(XBRLFormulaProcessor processor,
			XBRLResource definition) {
		super(processor, definition);
		try {
			// A compilation failure is logged as a warning when WARN is enabled and is swallowed,
			// so the object is still created.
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
		String scheme=this.getAttributeValue(new QName("scheme"));
		// The attribute text is appended as is, so it is read as an XPath expression; scheme
		// 'urn:x' yields _rs__xfi:fact-identifier-scheme(.) eq 'urn:x'.
		sb.append("_rs__xfi:fact-identifier-scheme(.) eq ");
		sb.append(scheme);
		
		xpathTerm=sb.toString();
		return true;
	}

	@Override
	public Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.ENTITYIDENTIFIER);
	}

	@Override
	public String getXPathTerm(Collection<net.sf.saxon.s9api.QName> vars) {
		return xpathTerm;
	}

	@Override
	public void collectVariables(Collection<QName> vars,Collection<net.sf.saxon.s9api.QName> XPathVars) {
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
