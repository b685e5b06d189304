/*
 * Builds the inline markup for the denominator of a numeric fraction fact. The constructor that
 * takes a fact sets ix:format to the numdotdecimal transform, writes a minus sign into ix:sign
 * when the denominator is negative, and writes the absolute denominator as the element text, so
 * the sign lives only in the attribute. The container-only constructor sets none of these.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.value.QNameValue;

/**
 * Represents an element that marks up a fraction denominator.
 * 
 */
public abstract class BaseIXDenominator extends BaseIXElement {

	private static final long serialVersionUID = 1395805084766992229L;

	protected BaseIXDenominator(DTSContainer container) {
		super(container);
	}

	protected BaseIXDenominator(HTMLDocumentImpl ownerDocument, QName nodeName, XBRLFactNumeric fact) {
		super(ownerDocument, nodeName);
		setIXFormat(new QName("http://www.xbrl.org/inlineXBRL/transformation/2015-02-26", "numdotdecimal", "ixt"));
		setIXSign(fact);
		setIXContentText(fact);

	}

	private void setIXContentText(XBRLFactNumeric fact) {
		// Math.abs keeps the minus out of the text. For example, a denominator of -1234.5 gives
		// text "1,234.5" (with comma-grouping locale symbols) and ix:sign="-".
		setText(BaseIXFactNumeric.formatNumericAsExcel(Math.abs(fact.getDenominator().doubleValue())));
	}

	private void setIXFormat(QName format) {
		// The prefix is bound on the element before the QName-valued attribute is written, so the
		// ixt prefix in ix:format resolves.
		addNamespace(new NamespaceBinding(format.getPrefix(), format.getNamespaceURI()));
		setAttribute(IX10Attributes.qnIXFormat, new QNameValue(format.getPrefix(), format.getNamespaceURI(), format.getLocalPart()));
	}

	private void setIXSign(XBRLFactNumeric fact) {
		if (fact.getDenominator().doubleValue() < 0.0) {
			setAttribute(IX10Attributes.qnIXSign, "-");
		} else {
			delAttribute(IX10Attributes.qnIXSign);
		}

	}

}
