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
 * Regular expression scheme filter implementation.  Assumes all the parameters
 * have been defined and doesn't carry out the parsing.
 * 
 *
 */
public class XBRLRegExpSchemeFilter extends XBRLFormulaFilterBase {
	
	// Identifier for serialization purposes
	private static final long serialVersionUID = -5964204787507885281L;

	/**
	 * Resource name defined by the implemented standard
	 */
	public final static QName resourceName = new QName("http://xbrl.org/2008/filter/entity", "regexpScheme", "ef");
	
	// XPath term of the filter
	private String xpathTerm = null;

	/**
	 * Constructor for the class; only used by the formula processor
	 * 
	 * @param processor Base formula processor
	 * @param resource Resource including the definition of the filter
	 */
	public XBRLRegExpSchemeFilter(XBRLFormulaProcessor processor, XBRLResource resource) {
		
		// Compilation runs once, here. A validation failure is only logged at WARN, so xpathTerm
		// may stay null.
		super(processor, resource);
		// Compile the filter
		try {
			compileFilter();
		} catch (XFValidationException e) {
			if (processor.getContainer().log.isEnabledFor(Level.WARN))
				processor.getContainer().log.warn("Compilation problems on filter: " + e.getMessage());
		}
	}
	
	/**
	 * The pattern is copied into a single-quoted XPath string literal, apostrophes doubled, tested
	 * against the identifier scheme. Pattern ^http gives
	 * _rs__fn:matches(_rs__xfi:fact-identifier-scheme(.),'^http'). Without ^ and $ anchors, any
	 * substring match passes.
	 */
	@Override
	public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> saxonVariables) {
		// Compile the xpath term of the filter as is defined on XBRL 2.1 and regexp functions
		StringBuilder sb = new StringBuilder();
		String aux = null;
		
		// Start by getting the pattern
		aux = getAttributeValue(new QName("pattern"));
		
		// Return the xpath term; don't need to compile twice
		sb.append("_rs__fn:matches(_rs__xfi:fact-identifier-scheme(.),'");
		sb.append(String.valueOf(aux).replace("'", "''"));
		sb.append("')");
		xpathTerm = sb.toString();
		return true;
	}
	
	/**
	 * The scheme belongs to the entity identifier aspect, the same aspect the identifier value
	 * filter reports.
	 */
	@Override
	public Set<Aspect> getRelatedAspect() {
		
		// Any
		return Aspects.make(Aspects.ENTITYIDENTIFIER);
	}

	@Override
	public String getXPathTerm(Collection<net.sf.saxon.s9api.QName> saxonVariables) {
		// Returns the term built at construction, and the argument is ignored.
		return xpathTerm;
	}

	@Override
	public void collectVariables(Collection<javax.xml.namespace.QName> variables, Collection<net.sf.saxon.s9api.QName> saxonVariables) {

		// Nothing to collect
	}

	@Override
	public int getFilterWeight() {
		return getProcessor().getFilterOrderInstance().getFilterWeight(this.getClass());
	}
	
	@Override
	public boolean isDTSDependantOnly() {
		// The match is on each fact's scheme, not on the DTS alone.
		return false;
	}

	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
		return null;
	}
}
