/*
 * Selects facts whose concept carries a given custom attribute, optionally with a given value. At
 * construction it reads the first child of cf:attribute and the value attribute and builds one of
 * four XPath terms from them.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.util.LogUtils;

import java.util.Collection;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.value.QNameValue;

import org.apache.logging.log4j.Level;

public class XBRLConceptCustomAttributeFilter extends XBRLConceptFilterAbstract {
	private static final long serialVersionUID = 4562901175517564164L;
	public static final QName resourceName=new QName("http://xbrl.org/2008/filter/concept","conceptCustomAttribute","cf");

	public XBRLConceptCustomAttributeFilter(XBRLFormulaProcessor system, XBRLResource xbrlResource) {
		super(system, xbrlResource);
		try {
			compileFilter();
		} catch (XFValidationException e) {
			if (LogUtils.isEnabledFor(system.getContainer().log, Level.WARN)) system.getContainer().log.warn("Compilation problems on filter: "+e.getMessage());
		}
	}

	@Override
	public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> variables) {
		StringBuilder term=new StringBuilder();
		// Only the first child element of cf:attribute is used, and next() throws
		// NoSuchElementException when there is none.
		XdmNode attribute=(XdmNode) getXPath().evaluateList("_rs__cf:attribute/_rs__cf:*[1]").iterator().next();
		String kind = attribute.getNodeName().getLocalName();
		String value = getAttributeValue(new QName("value"));
		// The value attribute is appended after "eq" as raw XPath, so it must already be a valid
		// expression, not plain text.
		if(value!=null){
			if(kind.equals("qnameExpression")){
				// For qnameExpression the element text is spliced in as an XPath expression that
				// yields the attribute name.
				term.append("_rs__xfi:concept-custom-attribute(_rs__fn:node-name(.),"+attribute.getStringValue()+") eq "+value);
			} else if(kind.equals("qname")){
				try {
					// For qname the typed value is rebuilt as an fn:QName(namespace, local)
					// literal, so the term does not depend on prefix bindings.
					QNameValue qName=(QNameValue) attribute.getTypedValue().getUnderlyingValue();
					term.append("_rs__xfi:concept-custom-attribute(_rs__fn:node-name(.),_rs__fn:QName('"+qName.getNamespaceURI()+"','"+qName.getLocalName()+"')) eq "+value);
				} catch (SaxonApiException e) {
					// After this catch the term stays empty, and a child that is neither qname nor
					// qnameExpression also leaves xpathTerm as "".
					e.printStackTrace();
				}
			}
		} else {
			// Without a value, the term is just the attribute lookup for the fact's concept.
			if(kind.equals("qnameExpression")){
				term.append("_rs__xfi:concept-custom-attribute(_rs__fn:node-name(.),"+attribute.getStringValue()+")");
			} else if(kind.equals("qname")){
				try {
					QNameValue qName=(QNameValue) attribute.getTypedValue().getUnderlyingValue();
					term.append("_rs__xfi:concept-custom-attribute(_rs__fn:node-name(.),_rs__fn:QName('"+qName.getNamespaceURI()+"','"+qName.getLocalName()+"'))");
				} catch (SaxonApiException e) {
					e.printStackTrace();
				}
			}
		}
		xpathTerm=term.toString();
		return true;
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
