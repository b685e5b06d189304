/*
 * Builds an XPath test comparing the element name of the item's parent with names taken from the
 * resource's tf:parent element. Compilation happens once, in the constructor. getXPathTerm then
 * returns the stored string and ignores its variables. The covered aspect is LOCATION, and the
 * filter binds no variables.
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

public class XBRLParentFilter extends XBRLFormulaFilterBase {
	
	private static final long serialVersionUID = 1098142645381627672L;

	public static final QName resourceName = new QName( "http://xbrl.org/2008/filter/tuple", "parentFilter", "tf" );
	
	private String xpathTerm = null;
	
	public XBRLParentFilter(XBRLFormulaProcessor processor, XBRLResource res) {
		super(processor, res);
		// Compiles as soon as the object is built. An XFValidationException is logged as a
		// warning, so construction still succeeds.
		try {
			compileFilter();
		} catch (XFValidationException e) {
			if(processor.getContainer().log.isEnabledFor(Level.WARN))
				processor.getContainer().log.warn("Compilation problems on filter: " + e.getMessage() );
		}
	}

	@Override
	public boolean compileFilter(  final Collection<net.sf.saxon.s9api.QName>  variables  ) {
		StringBuilder xpath = new StringBuilder();

		// Selects the first child element of each tf:parent. Only children named qname or
		// qnameExpression add anything, so with neither present the term is an empty string.
		XdmSequenceIterator i = getXPath().evaluateList("_rs__tf:parent/_rs__tf:*[1]").iterator();
		XdmNode content;
		while(i.hasNext()) {
			content = (XdmNode)i.next();
			if("qname".equals(content.getUnderlyingNode().getLocalPart())) {
				try {
					XdmValue value = content.getTypedValue();
					// A qname whose typed value is not a QNameValue adds nothing. For namespace N
					// and local name L, the code appends (_rs__fn:node-name(..) eq
					// _rs__fn:QName("N","L")).
					if(value.getUnderlyingValue() instanceof QNameValue) {
						QNameValue qname = (QNameValue)value.getUnderlyingValue();
						xpath.append("(")
							 .append("_rs__fn:node-name(..) eq _rs__fn:QName("+
									 "\""+qname.getNamespaceURI()+"\","+
								     "\""+qname.getLocalName()+"\"))");
					}
				} catch (SaxonApiException e) {
					e.printStackTrace();
				}
			} else if("qnameExpression".equals(content.getUnderlyingNode().getLocalPart())) {
				// The text of a qnameExpression is spliced in as an XPath expression and is not
				// quoted as a literal.
				xpath.append("(")
					 .append("_rs__fn:node-name(..) eq " + content.getStringValue() + ")"
					);
			}
		}
		
		xpathTerm = xpath.toString();
		
		return true;
	}

	@Override
	public void collectVariables( final Collection<QName> bindVars, final Collection<net.sf.saxon.s9api.QName> filtersDependantVars ) {
		//do nothing
	}
	
	@Override
	public Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.LOCATION);
	}

	@Override
	public String getXPathTerm( final Collection<net.sf.saxon.s9api.QName> vars ) {
		return xpathTerm;
	}

	@Override
	public int getFilterWeight() {
		return getProcessor().getFilterOrderInstance().getFilterWeight(getClass());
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
