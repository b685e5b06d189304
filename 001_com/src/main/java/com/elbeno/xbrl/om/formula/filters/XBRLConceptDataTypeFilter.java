package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.XPathOnXMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.util.LogUtils;

import java.util.Collection;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.QNameValue;

import org.apache.logging.log4j.Level;

/**
 * Concept Data Type Filter. Matches facts whose concept data type is the given
 * type (strict) or is derived from it.
 */
public class XBRLConceptDataTypeFilter extends XBRLConceptFilterAbstract {

	private static final long serialVersionUID = 8970993620464022863L;

	/** XBRL resource name **/
	public static final QName resourceName = new QName("http://xbrl.org/2008/filter/concept", "conceptDataType", "cf"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Compiles at construction. An XFValidationException is only logged at WARN, so the object is
	 * still built with whatever xpathTerm compileFilter left.
	 */
	public XBRLConceptDataTypeFilter(XBRLFormulaProcessor processor, XBRLResource resource) {
		super(processor, resource);

		try {
			compileFilter();
		} catch (XFValidationException e) {
			if (LogUtils.isEnabledFor(processor.getContainer().log, Level.WARN)) {
				processor.getContainer().log.warn("Compilation problems on filter: " + e.getMessage()); //$NON-NLS-1$
			}
		}
	}

	@Override
	public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> validationErrors) {
		StringBuilder xpathTerm = new StringBuilder();

		// Find the type Element
		XPathOnXMLFragment xpath = getXPath();
		// Only the first child of cf:type is used, and cf:type must have one, since next() is
		// called without a check. The child is either cf:qname or cf:qnameExpression.
		XdmValue typeValue = xpath.evaluateList("_rs__cf:type" + "/_rs__cf:*[1]"); //$NON-NLS-1$ //$NON-NLS-2$
		XdmNode typeNode = (XdmNode) typeValue.iterator().next();

		String typeElementName = typeNode.getNodeName().getLocalName();

		String isStrictFilter = getAttributeValue(new QName("strict")); //$NON-NLS-1$
		// A missing attribute or any text but "true" (any case) or "1" gives false, so the
		// default is derived-from matching.
		boolean strict = Boolean.parseBoolean(isStrictFilter) || "1".equals(isStrictFilter); //$NON-NLS-1$

		if (strict) {
			// If this is the strict use of the function
			if (typeElementName.equals("qnameExpression")) { //$NON-NLS-1$
				xpathTerm.append("_rs__xfi:concept-data-type(_rs__fn:node-name(.)) eq "); //$NON-NLS-1$
				// The expression text goes in verbatim as XPath, so the type is computed when the
				// filter is evaluated.
				xpathTerm.append(typeNode.getStringValue());
			} else if (typeElementName.equals("qname")) { //$NON-NLS-1$
				try {
					XdmValue xdmValue = typeNode.getTypedValue();
					QNameValue qnval = (QNameValue) xdmValue.getUnderlyingValue();
					xpathTerm.append("_rs__xfi:concept-data-type(_rs__fn:node-name(.)) eq _rs__fn:QName('" + qnval.getNamespaceURI() + "','" + qnval.getLocalName() + "')"); //$NON-NLS-1$ 
				} catch (SaxonApiException e) {
					e.printStackTrace();
				}
			}
		} else {
			if (typeElementName.equals("qnameExpression")) { //$NON-NLS-1$
				xpathTerm.append("_rs__xfi:concept-data-type-derived-from( _rs__fn:node-name(.),"); //$NON-NLS-1$
				xpathTerm.append(typeNode.getStringValue());
				xpathTerm.append(")"); //$NON-NLS-1$
			} else if (typeElementName.equals("qname")) { //$NON-NLS-1$
				try {
					XdmValue xdmValueType = typeNode.getTypedValue();
					QNameValue qnval = (QNameValue) xdmValueType.getUnderlyingValue();
					xpathTerm.append("_rs__xfi:concept-data-type-derived-from( _rs__fn:node-name(.), _rs__fn:QName('" + qnval.getNamespaceURI() + "','" + qnval.getLocalName() + "') )"); //$NON-NLS-1$ 
				} catch (SaxonApiException e) {
					e.printStackTrace();
				}
			}
		}

		// If the child is neither qname nor qnameExpression, or reading the typed value fails, the
		// term stays empty.
		this.xpathTerm = xpathTerm.toString();

		return true; // Compilation was successful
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
