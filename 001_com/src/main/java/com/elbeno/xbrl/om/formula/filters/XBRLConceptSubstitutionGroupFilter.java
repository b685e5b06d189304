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
 * Concept Substitution Group Filter. Matches facts whose concept is in the
 * given substitution group (strict) or in one derived from it.
 */
public class XBRLConceptSubstitutionGroupFilter extends XBRLConceptFilterAbstract {

	private static final long serialVersionUID = 1407666827567305027L;

	/** XBRL resource name **/
	public static final QName resourceName = new QName("http://xbrl.org/2008/filter/concept", "conceptSubstitutionGroup", "cf"); //$NON-NLS-1$ //$NON-NLS-2$

	public XBRLConceptSubstitutionGroupFilter(XBRLFormulaProcessor processor, XBRLResource resource) {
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
		StringBuilder sb = new StringBuilder();

		// Find the type Element
		XPathOnXMLFragment xpath = getXPath();
		// Only the first child of cf:substitutionGroup is used, and one must exist, since next()
		// is called without a check.
		XdmValue typeValue = xpath.evaluateList("_rs__cf:substitutionGroup" + "/_rs__cf:*[1]"); //$NON-NLS-1$ //$NON-NLS-2$
		XdmNode typeNode = (XdmNode) typeValue.iterator().next();

		String typeElementName = typeNode.getNodeName().getLocalName();

		String isStrictFilter = getAttributeValue(new QName("strict")); //$NON-NLS-1$
		// A missing attribute or any text but "true" (any case) or "1" selects the non-strict form.
		boolean strict = Boolean.parseBoolean(isStrictFilter) || "1".equals(isStrictFilter); //$NON-NLS-1$

		if (strict) {
			// If this is the strict use of the function
			if (typeElementName.equals("qnameExpression")) { //$NON-NLS-1$
				sb.append(typeNode.getStringValue());
				// Strict matching compares only the first item that concept-substitutions returns
				// for the fact's concept.
				sb.append(" eq (_rs__xfi:concept-substitutions(_rs__fn:node-name(.))[1])"); //$NON-NLS-1$
			} else if (typeElementName.equals("qname")) { //$NON-NLS-1$
				try {
					XdmValue xdmValue = typeNode.getTypedValue();
					QNameValue qnval = (QNameValue) xdmValue.getUnderlyingValue();
					sb.append("_rs__fn:QName('" + qnval.getNamespaceURI() + "','" + qnval.getLocalName() + "') eq (_rs__xfi:concept-substitutions(_rs__fn:node-name(.))[1])"); //$NON-NLS-1$ //$NON-NLS-2$ 
				} catch (SaxonApiException e) {
					// Unlike the data type filter, this throws an unchecked exception. The
					// constructor catches only XFValidationException, so it escapes construction.
					throw new RuntimeException("Internal Error", e); //$NON-NLS-1$
				}
			}
		} else {
			if (typeElementName.equals("qnameExpression")) { //$NON-NLS-1$
				// Non-strict matching is true if any item of concept-substitutions equals the
				// given group.
				sb.append("some $ancestor in _rs__xfi:concept-substitutions(_rs__fn:node-name(.)) satisfies ("); //$NON-NLS-1$
				sb.append(typeNode.getStringValue());
				sb.append(" eq $ancestor)"); //$NON-NLS-1$
			} else if (typeElementName.equals("qname")) { //$NON-NLS-1$
				try {
					XdmValue xdmValueType = typeNode.getTypedValue();
					QNameValue qnval = (QNameValue) xdmValueType.getUnderlyingValue();
					sb.append("some $ancestor in _rs__xfi:concept-substitutions(_rs__fn:node-name(.)) satisfies ("); //$NON-NLS-1$
					sb.append("(_rs__fn:QName('" + qnval.getNamespaceURI() + "','" + qnval.getLocalName() + "') eq $ancestor))"); //$NON-NLS-1$ //$NON-NLS-2$ 
				} catch (SaxonApiException e) {
					throw new RuntimeException("Internal Error", e); //$NON-NLS-1$
				}
			}
		}

		// If the child is neither qname nor qnameExpression, the term is empty.
		this.xpathTerm = sb.toString();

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
