package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.value.QNameValue;

/**
 * Class representing the base numerator portion of a fraction fact construct from which we derive IX-1.0 and IX-1.1
 * 
 * The numerator is written with the ixt:numdotdecimal format, an ix sign attribute for negative values and the
 * absolute value of the numerator of the fact as its text.
 * 
 * */
public abstract class BaseIXNumerator extends BaseIXElement
{
	private static final long	serialVersionUID	= -7181484355949992007L;

	public BaseIXNumerator(DTSContainer dtsContainer)
	{
		super(dtsContainer);
	}

	/**
	 * The format is set first so that its namespace is declared before the sign and text are
	 * added.
	 */
	protected BaseIXNumerator(HTMLDocumentImpl doc, QName name, XBRLFactNumeric fact)
	{
		super(doc, name);
		setIXFormat(new QName("http://www.xbrl.org/inlineXBRL/transformation/2015-02-26", "numdotdecimal", "ixt"));
		setIXSign(fact);
		setIXContentText(fact);
	}

	private void setIXContentText(XBRLFactNumeric fact)
	{
		// The numerator is converted to a double before it is formatted.
		double numerator = fact.getNumerator().doubleValue();
		setText(BaseIXFactNumeric.formatNumericAsExcel(Math.abs(numerator)));
	}

	private void setIXFormat(QName format)
	{
		// The prefix is declared on this element so that the QName held in the format attribute
		// resolves.
		addNamespace(new NamespaceBinding(format.getPrefix(),format.getNamespaceURI()));
		setAttribute(IX10Attributes.qnIXFormat, new QNameValue(format.getPrefix(),format.getNamespaceURI(),format.getLocalPart()));
	}

	private void setIXSign(XBRLFactNumeric fact)
	{
		// Only a strictly negative numerator sets sign="-". Zero or a positive numerator removes
		// any existing sign attribute.
		if (fact.getNumerator().doubleValue() < 0.0d)
			setAttribute(IX10Attributes.qnIXSign, "-");
		else
			delAttribute(IX10Attributes.qnIXSign);
	}

}
