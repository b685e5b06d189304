package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.sax.IXBRLKeyElementsInterceptor;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import java.math.BigDecimal;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Class representing the base fraction fact construct from which we derive IX-1.0 and IX-1.1
 * 
 */
public abstract class BaseIXFraction extends BaseIXFactNumeric implements IXHiddenContent
{

	private static final long	serialVersionUID	= 2361173778025431110L;

	public BaseIXFraction(DTSContainer dtsContainer)
	{
		super(dtsContainer);
	}

	/**
	 * Writes the fact's numerator and denominator as child elements, but only when the fact is not
	 * nil. Scale is 0 and format is null here because those settings belong on the child parts.
	 */
	protected BaseIXFraction(HTMLDocumentImpl doc, QName name, XBRLFactNumeric fact, int position, boolean isEuropean)
	{
		super(doc, name, fact, position, isEuropean, 0, null);
		if (!fact.isNil())
			addIXNumeratorAndDenominator(doc, fact);
	}

	/**
	 * The children's class follows this element's namespace: the IX-1.0 namespace gives IX10
	 * parts, and any other namespace gives IX11. The children are appended in the order numerator,
	 * "/", denominator.
	 */
	private void addIXNumeratorAndDenominator(HTMLDocumentImpl doc, XBRLFactNumeric fact)
	{
		// we need to pick IX10 or IX11 here in order to get the correct
		// namespace on our numerator and denominator constructs
		BaseIXNumerator ixnumerator;
		BaseIXDenominator ixdenominator;
		if (getNodeName().getNamespaceURI().equals("http://www.xbrl.org/2008/inlineXBRL"))
		{
			ixnumerator = new IX10Numerator(doc, fact);
			ixdenominator = new IX10Denominator(doc, fact);
		} else
		{
			ixnumerator = new IX11Numerator(doc, fact);
			ixdenominator = new IX11Denominator(doc, fact);
		}
		addElem(ixnumerator);
		// The slash is only visible text. getFact locates the two parts by their type, not by
		// their position.
		addText("/");
		addElem(ixdenominator);
	}

	/**
	 * The getFact method will create an appropriate fragment based on the value of fact type element.
	 * 
	 */
	@Override
	public XBRLFact getFact(IXBRLKeyElementsInterceptor saxTransform) throws XPathException
	{
		// Steps run in this order: name, attributes, context, unitRef and then the value. A nil
		// fact skips the value.
		XBRLFactNumeric fact = new XBRLFactNumeric(getContainer());

		setName(fact);

		setAttributes(fact, saxTransform);

		setContext(fact);

		// get the unitRef from the unitRef atribute
		fact.addAttribute(XBRLFactNumeric.unitRef, getAttributeValue(IX10Attributes.qnIXUnitRef).trim());

		// nullify the fact if the nil attribute is set
		if (!setNil(fact))
			addNumeratorAndDenominator(fact, saxTransform);

		return fact;
	}

	/**
	 * Both parts may sit at any depth below this element. If either is absent, an XPathException
	 * is raised.
	 */
	private void addNumeratorAndDenominator(XBRLFactNumeric fact, IXBRLKeyElementsInterceptor saxTransform) throws XPathException
	{

		
		// The search is depth-first, so if several numerators exist only the first one found is
		// used.
		BaseIXNumerator ixnumerator = findNestedNode(BaseIXNumerator.class, this);
		if (ixnumerator == null)
			throw new XPathException("no numerator node ?");
		BaseIXDenominator ixdenominator = findNestedNode(BaseIXDenominator.class, this);
		if (ixdenominator == null)
			throw new XPathException("no denominator node ?");
	
		// getScaledAndSign applies each part's own scale and sign before the value is parsed. A
		// result that is not in BigDecimal syntax throws NumberFormatException.
		AtomicValue ixnumeratorsv = saxTransform.getScaledAndSign(ixnumerator);
		AtomicValue ixdenominatorsv = saxTransform.getScaledAndSign(ixdenominator);
	
		// The value is stored as a pair and is not divided. For example, parts "3" and "4" are
		// stored as 3 and 4, not as 0.75.
		fact.setValue(new BigDecimal(ixnumeratorsv.getStringValue()), new BigDecimal(ixdenominatorsv.getStringValue()));
	}

	/**
	 * The findNestedNode method recurses depth-first through the fragment and returns the first descendant
	 * that is an instance of the given class, or null if there is none.
	 * 
	 */
	private <T> T findNestedNode(Class<T> clazz, XMLFragment targetNode)
	{
		// A child that matches clazz is returned without searching inside it. Children that are
		// not an XMLFragment are skipped.
		for (NodeInfo child : targetNode.getChildren())
		{
			if (clazz.isInstance(child))
				return (T) child;
			else if (child instanceof XMLFragment)
			{
				T ret = findNestedNode(clazz, (XMLFragment) child);
				if (ret != null)
					return ret;
			}
		}
		return null;
	}
}
