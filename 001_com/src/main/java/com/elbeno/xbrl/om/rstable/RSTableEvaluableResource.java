/*
 * Abstract base for XBRL resources that evaluate XPath. Its one behaviour is building an XPath
 * compiler from the container's "XBRLFormula" processor and adding the function library supplied
 * by the container's "RSTable" processor.
 */
package com.elbeno.xbrl.om.rstable;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.sxpath.IndependentContext;

public abstract class RSTableEvaluableResource extends XBRLResource
{
	private static final long serialVersionUID = -1520796439092653419L;

	public RSTableEvaluableResource(XBRLExtendedLink xLink, XMLFragment parent)
	{
		super(xLink, parent);
	}

	public RSTableEvaluableResource(XBRLExtendedLink xLink, QName name,
			boolean isEmpty)
	{
		super(xLink, name, isEmpty);
	}

	public RSTableEvaluableResource(XBRLResource org)
	{
		super(org);
	}

    /**
     * return the XPath compiler configured for the current object
     * 
     * @return the compiler, or null when it cannot be configured
     */
    protected XPathCompiler getXPathCompiler()
    {
		XBRLFormulaProcessor fp = (XBRLFormulaProcessor)getContainer().getProcessor("XBRLFormula");
		if (null != fp)
		{
		    XPathCompiler xpathCompiler = fp.getFPXPathCompiler(getXPathNamespaceContext(), this, true);
		    StaticContext sc = xpathCompiler.getUnderlyingStaticContext();
		    // Only an IndependentContext can take the extra function library. Any other static
		    // context returns null, and so does a missing formula processor.
		    if (sc instanceof IndependentContext)
		    {
				IndependentContext ic = (IndependentContext)sc;
		        
		        ((RSTableProcessor)getContainer().getProcessor("RSTable")).setFunctionLibraryToXPathContext(ic);
	        	// The t prefix is added to this resource's own namespaces after the library is set
	        	// up. The compiler above was already built from the namespace context.
	        	addNamespace("t", "http://reportingstandard.com/2017/RSTableFunctions");
		        return xpathCompiler;
		    }
		}
		return null;
    }

}
