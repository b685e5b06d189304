/*
 * Filter on the location aspect. It keeps the context item only if that item is among the nodes
 * reached by evaluating the location path from each node in a named variable's value. Compilation
 * in the constructor reads the variable and location attributes and builds the term.
 * collectVariables then reports that variable as a dependency of the term. Compilation always
 * reports success, even with no variable attribute, and the weight, 3, comes from the order table.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.value.QNameValue;

import org.apache.log4j.Level;

public class XBRLLocationFilter extends XBRLFormulaFilterBase  {
    private static final long serialVersionUID = 3046108624451816092L;

	public static final QName resourceName = new QName("http://xbrl.org/2008/filter/tuple", "locationFilter", "tf");
	
	private String xpathTerm = null;
	/**
	 * Set by compileFilter. collectVariables reads it, so it must run after compilation, and it
	 * adds nothing while the field is null.
	 */
	private QName variableName = null;

	public XBRLLocationFilter(XBRLFormulaProcessor processor, XBRLResource resource) {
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
		StringBuilder sb = new StringBuilder();

		variableName = getAttributeQNameValue(new QName("variable"));
		String location = getAttributeValue(new QName("location"));
		
		// Without a variable attribute the term stays "". With variable "v:x" and location "../a"
		// it becomes "(some $filter_candidate in $v:x/(../a) satisfies
		// $filter_candidate is .)". "is" compares node identity.
		if (variableName != null) {
			// Converted to a QNameValue to read its prefix. An empty prefix omits the colon, so
			// variable "x" yields "$x".
			QNameValue referredVariable = XMLTools.qnameValue(variableName);
			sb.append("(some $filter_candidate in $");
			if (referredVariable.getPrefix().length() > 0) {
				sb.append(referredVariable.getPrefix());
				sb.append(":");
			}
			sb.append(referredVariable.getLocalName());
			// The location sits in parentheses so that a multi-step or union path applies as one
			// step from each variable node.
			sb.append("/(" + location + ") satisfies $filter_candidate is .)");
		}

		xpathTerm = sb.toString();
			
		return true;
    }
	
	@Override
    public void collectVariables(Collection<QName> variableNames, Collection<net.sf.saxon.s9api.QName> xpathNames) {
		if (this.variableName != null)
			variableNames.add(this.variableName);
    }

	@Override
    public 	Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.LOCATION);
    }
	
	@Override
    public String getXPathTerm(Collection<net.sf.saxon.s9api.QName> xpathNames) {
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
