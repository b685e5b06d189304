/*
 * Supplies the XPath test _rs__fn:nilled(.), which keeps facts that are nilled, and declares no
 * aspects and no variables. The processor-based constructor compiles the constant term at once.
 * The container-only constructor does not, so the term stays null until compileFilter runs.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Level;

/**
 * Implementation of the value nil filter 
 * 
 *
 */
public class XBRLValueNilFilter extends XBRLFormulaFilterBase {
	private static final long serialVersionUID = -2283570733581730761L;

	public static final QName resourceName=new QName("http://xbrl.org/2008/filter/value","nil","vf");
	
	private String xPathTerm=null;
	
	public XBRLValueNilFilter(DTSContainer container) {
		super(container);
	}

	public XBRLValueNilFilter(XBRLFormulaProcessor processor,XBRLResource definition) {
		super(processor, definition);
		try {
			// Compilation failures are logged as warnings when WARN is enabled and are not
			// rethrown.
			compileFilter();
		} catch (XFValidationException e) {
			if (processor.getContainer().log.isEnabledFor(Level.WARN)) {
				processor.getContainer().log.warn("Compilation problems on filter: "+e.getMessage());
			}
		}
	}

	@Override
	public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> vars) {
		xPathTerm="_rs__fn:nilled(.)";
		return true;
	}

	@Override
	public void collectVariables(Collection<QName> vars,Collection<net.sf.saxon.s9api.QName> XPathVars) {
	}

	@Override
	public Set<Aspect> getRelatedAspect() {
		// A new empty set on each call, so the filter claims no aspect as covered.
		return new HashSet<Aspect>();
	}

	@Override
	public int getFilterWeight() {
		return getProcessor().getFilterOrderInstance().getFilterWeight(this.getClass());
	}

	@Override
	public String getXPathTerm(Collection<net.sf.saxon.s9api.QName> vars) {
		// Returns null for an instance built from a container alone and never compiled.
		return this.xPathTerm;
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
