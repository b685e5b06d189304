/*
 * Filter on the unit aspect. Its XPath term accepts only numeric facts and applies the test
 * attribute as a predicate to the fact's unit. It compiles in the constructor and always succeeds,
 * so it is never left for recompilation. Its weight comes from the order table.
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

public class XBRLGeneralMeasuresFilter extends XBRLFormulaFilterBase {
    private static final long serialVersionUID = -3561236448377911135L;
	
	/**
	 * Element name uf:generalMeasures in the 2008 unit filter namespace.
	 */
	public static final QName resourceName = new QName("http://xbrl.org/2008/filter/unit", "generalMeasures", "uf");

	private String xpathTerm = null;

	public XBRLGeneralMeasuresFilter(XBRLFormulaProcessor processor, XBRLResource resource) {
		super(processor, resource);
		try {
	        compileFilter();
        } catch (XFValidationException e) {
        	if (processor.getContainer().log.isEnabledFor(Level.WARN))
        		processor.getContainer().log.warn("Compilation problems on filter: " + e.getMessage());
        }
	}

	@Override
    public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> xpathNames) {
		String xpath = null;
		StringBuilder sb = new StringBuilder();

		xpath = getAttributeValue(new QName("test"));

		// For test "true()" the term is "_rs__xfi:is-numeric(_rs__fn:node-name(.)) and
		// _rs__xfi:unit(.)[true()]".
		sb.append("_rs__xfi:is-numeric(_rs__fn:node-name(.)) and _rs__xfi:unit(.)[");
		sb.append(xpath);
		sb.append("]");
		
		xpathTerm = sb.toString();
			
		return true;
    }

	@Override
    public 	Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.UNIT);
    }
	
	@Override
    public String getXPathTerm(Collection<net.sf.saxon.s9api.QName> xpathNames) {
		return xpathTerm;
    }

	@Override
    public void collectVariables(Collection<QName> variableNames, Collection<net.sf.saxon.s9api.QName> xpathNames) {
    }

	@Override
    public int getFilterWeight() {
		// Resolves to 22 from the order table; a subclass would get 999.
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
