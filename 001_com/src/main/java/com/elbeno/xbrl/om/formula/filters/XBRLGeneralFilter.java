/*
 * Filter whose XPath term applies the raw test attribute as a predicate to the context item. The
 * constructor compiles it at once through the base class, which calls the Collection overload.
 * That overload always returns true, so the filter counts as compiled after construction and is
 * not retried. A validation error is only logged as a warning. The weight comes from the order
 * table, and the tooltip shows the term.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.util.TextTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Level;

public class XBRLGeneralFilter extends XBRLFormulaFilterBase {
  private static final long serialVersionUID = 492695131956598797L;

	/**
	 * Element name gf:general in the 2008 general filter namespace.
	 */
	public static final QName resourceName = new QName("http://xbrl.org/2008/filter/general", "general", "gf");
	/**
	 * Unqualified name of the attribute that holds the predicate expression.
	 */
	public static final QName test = new QName("test");

	/**
	 * Stays null until compileFilter runs.
	 */
	private String xpathTerm = null;
	
	public XBRLGeneralFilter(XBRLFormulaProcessor processor, XBRLResource resource) {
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

		xpath = getAttributeValue(test);

		// Wraps the test in a predicate on "." For example, test "true()" yields ".[true()]",
		// which keeps the context item only when the test holds.
		sb.append(".[");
		sb.append(xpath);
		sb.append("]");
		
		xpathTerm = sb.toString();
			
		return true;
    }

	@Override
    public 	Set<Aspect> getRelatedAspect() {
		return new HashSet<Aspect>();  // Complex behavior depends on arbitrary expression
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
		// Uses the runtime class, which gives 33 here; a subclass would get 999.
		return getProcessor().getFilterOrderInstance().getFilterWeight(this.getClass());
    }

	@Override
	public String getToolTipText() {
		StringBuilder sb = new StringBuilder();

		sb.append("<html><body><p>");
		sb.append(Messages.getString("XBRLGeneralFilter.ToolTipFilterType"));
		sb.append("<br/>");
		// The term is escaped before being inserted into the HTML.
		sb.append(TextTools.textToHTML(xpathTerm));
		sb.append("</p></body></html>");

		return sb.toString();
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
