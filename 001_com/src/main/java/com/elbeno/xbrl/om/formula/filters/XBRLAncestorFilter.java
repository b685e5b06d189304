/*
 * Builds, once at construction, an XPath test that is true when a fact has an ancestor element
 * with a given name. The test is read from the ancestor criteria in the filter resource. The
 * constructor compiles the filter right away; a validation failure is only logged as a warning, so
 * the object is still created. The stored term is then handed out unchanged by getXPathTerm. The
 * filter reports the location aspect and supplies no variables.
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

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.QNameValue;

import org.apache.log4j.Level;

/**
 * <dl>
 * <dt>private fields description
 * <dd> xpathTerm - Partial xpath collection
 *      
 * 
 */
public class XBRLAncestorFilter extends XBRLFormulaFilterBase
{

  private static final long serialVersionUID = -4543698869250386623L;


	public static final QName resourceName =new QName("http://xbrl.org/2008/filter/tuple","ancestorFilter","tf"); 
	private String xpathTerm=null;
	

	public XBRLAncestorFilter(XBRLFormulaProcessor processor,XBRLResource res)
	{
		super(processor, res);
		try
		{
			compileFilter();
		} catch (XFValidationException e)
		{
    	if (processor.getContainer().log.isEnabledFor(Level.WARN))
    		processor.getContainer().log.warn("Compilation problems on filter: "+e.getMessage());
		}
	}

	@Override
	public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> set)
	{
		StringBuilder b=new StringBuilder();
		// Takes the first child of each ancestor criterion, which is either a literal qname or a
		// qnameExpression.
		for (XdmSequenceIterator iter=getXPath().evaluateList("_rs__tf:ancestor/_rs__tf:*[1]" ).iterator();iter.hasNext(); )
		{
			XdmNode crit=(XdmNode)iter.next();
			// A literal qname becomes a QName constructor call; for namespace N and local name t
			// the test compares node-name(.) with _rs__fn:QName("N","t").
			if ("qname".equals(crit.getUnderlyingNode().getLocalPart()))
			{
				try
				{
					XdmValue val=crit.getTypedValue();
					// A typed value that is not a QNameValue adds nothing to the term.
					if (val.getUnderlyingValue() instanceof QNameValue)
					{
						QNameValue qv=(QNameValue)val.getUnderlyingValue();
						b.append("_rs__fn:not(_rs__fn:empty(ancestor::*["+
						"_rs__fn:node-name(.) eq "+
						"_rs__fn:QName(\"" + qv.getNamespaceURI()+"\",\""+qv.getLocalName()+"\")]))");
					}
				}
				catch (SaxonApiException ex)
				{
					ex.printStackTrace();
				}
			}
			else
				if ("qnameExpression".equals(crit.getUnderlyingNode().getLocalPart()))
				{
					b.append(
					"_rs__fn:not(_rs__fn:empty(ancestor::*["+
					"_rs__fn:node-name(.) eq "+
					crit.getStringValue()+"]))");
				}
		}
		// Each criterion's text is appended to the builder, and the result is stored even when it
		// is empty.
		this.xpathTerm=b.toString(); //store for later
		return true;
	}

	@Override
	public void collectVariables(Collection<javax.xml.namespace.QName> qvset, Collection<net.sf.saxon.s9api.QName> idset)
	{
	}

	@Override
	public Set<Aspect> getRelatedAspect()
	{
		return Aspects.make(Aspects.LOCATION);
	}

	@Override
	public String getXPathTerm(Collection<net.sf.saxon.s9api.QName> variableScope) {
		// Gives back the text stored by compileFilter and ignores the variable scope; before
		// compilation this is null.
		return xpathTerm;
	}

	@Override
	public int getFilterWeight() {
	   // The weight comes from the processor's filter order table, looked up by this class.
	   return getProcessor().getFilterOrderInstance().getFilterWeight(getClass());
	}

	@Override
	public boolean isDTSDependantOnly() {
	   //not possible to ensure always false.
	    return false;
	}

	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS()
	{
		// No values are gathered from the DTS for this filter.
		return null;
	}

}
