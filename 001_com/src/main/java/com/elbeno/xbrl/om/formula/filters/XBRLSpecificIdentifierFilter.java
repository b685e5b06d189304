/*
 * Builds an XPath test that keeps facts whose entity identifier value and scheme both equal the
 * filter's value and scheme attributes, and reports the entity-identifier aspect. The test is
 * compiled once at construction and cached. getXPathTerm returns it without recompiling, and
 * collectVariables adds nothing.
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
 * Implementation of the specific identifier filter
 * 
 *
 */
public class XBRLSpecificIdentifierFilter extends XBRLFormulaFilterBase {
	private static final long serialVersionUID = 95452432763737681L;

	public static final QName resourceName=new QName("http://xbrl.org/2008/filter/entity","specificIdentifier","ef");

	private String xpathTerm=null;
	
	public XBRLSpecificIdentifierFilter(XBRLFormulaProcessor processor,
			XBRLResource definition) {
		super(processor, definition);
		// Validation failures are logged as a warning when WARN is enabled and are not rethrown,
		// so a filter is built even if compilation fails.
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
		String value=this.getAttributeValue(new QName("value"));
		String scheme=this.getAttributeValue(new QName("scheme"));
		// Both attribute texts are spliced in verbatim, so they are evaluated as XPath
		// expressions. Value 'abc' with scheme 'urn:x' gives (_rs__xfi:fact-identifier-value(.) eq
		// 'abc' and _rs__xfi:fact-identifier-scheme(.) eq 'urn:x').
		sb.append("(_rs__xfi:fact-identifier-value(.) eq ");
		sb.append(value);
		sb.append(" and _rs__xfi:fact-identifier-scheme(.) eq ");
		sb.append(scheme);
		sb.append(")");
		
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
