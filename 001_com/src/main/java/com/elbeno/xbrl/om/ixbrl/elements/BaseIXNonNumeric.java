package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.dts.history.ApiHistoricalEventImpl;
import com.elbeno.xbrl.dts.history.HumanReadableHistoricalEventImpl;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.sax.IXBRLKeyElementsInterceptor;
import com.elbeno.xbrl.om.xenum.ExtensibleEnumerationsProcessor;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;
import com.elbeno.xbrl.util.TextTools;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Date;

import javax.xml.namespace.QName;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Class representing the base NonNumeric fact construct from which we derive IX-1.0 and IX-1.1
 * 
 * */
public abstract class BaseIXNonNumeric extends BaseIXFactItem implements IXHiddenContent
{

	private static final long	serialVersionUID	= -4269053792285394698L;

	public BaseIXNonNumeric(DTSContainer dtsContainer)
	{
		super(dtsContainer);
	}

	protected BaseIXNonNumeric(HTMLDocumentImpl doc, QName name, XBRLFactNonNumeric fact, int position)
	{
		super(doc, name, fact, position);
		// A nil fact leaves the element without content.
		if (!fact.isNil())
			setIXContent(fact);
	}

	/**
	 * getFact in the case of non numerics creates an appropriate fragment based on the value of the type element.
	 * 
	 */
	@Override
	public XBRLFact getFact(IXBRLKeyElementsInterceptor saxTransform) throws XPathException
	{
		XBRLFactNonNumeric fact = new XBRLFactNonNumeric(getContainer());

		// set the name of the fact fragment
		setName(fact);

		setAttributes(fact, saxTransform);

		// snag the context reference
		setContext(fact);

		// nullify the fact if the nil attribute is set
		if (!setNil(fact))
		{
			// The value is the formatted value, so any format on this element applies first.
			fact.setValue(saxTransform.getFormattedValue(this));
			fact.setNil(false);
		}

		// Both events are recorded even when the fact is nil. The human-readable event carries the
		// current time and the effective value.
		fact.addEvent(new HumanReadableHistoricalEventImpl(new Date(), this.toString(), saxTransform.getEffectiveValue(this), "ixbrl"));
		fact.addEvent(new ApiHistoricalEventImpl(this, "ixbrlAPI"));
		
		return fact;
	}

	/**
	 * Enumerable is tested before QName, so an enumerable fact always goes through the
	 * extensible-enumerations processor.
	 */
	public static String getNonNumericText(XBRLFactNonNumeric fact)
	{
		String nonNumericText = null;
		if (fact.isEnumerable())
		{
			// for any fact with an enumeration type, we return the string representation of the qname
			ExtensibleEnumerationsProcessor extPro = (ExtensibleEnumerationsProcessor) fact.getContainer().getProcessor("ExtensibleEnumerations");
			nonNumericText = extPro.getStringValueFromQNameValue(fact.getQNameValue());

		}
		else if (fact.isQName())
			nonNumericText = XMLTools.jClarkNoPrefix(fact.getQNameValue());
		else
			nonNumericText = fact.getStringValue();
		return nonNumericText;
	}

	/**
	 * Formatted values are compared after whitespace normalisation, so " a  b " and "a b" count as
	 * equal. Format or parse errors mean "not equivalent" and are not propagated.
	 */
	@Override
	public boolean isEquivalent(BaseIXFact intermediateFact, IXBRLKeyElementsInterceptor saxTransform)
	{
		try
		{
			if (!equivalentAttributeSet(intermediateFact, saxTransform))
				return false;
			AtomicValue thisValue = saxTransform.getFormattedValue(this);
			AtomicValue otherValue = saxTransform.getFormattedValue(intermediateFact);

			return TextTools.normalizeSpace(thisValue.getStringValue()).trim()
					.equals(TextTools.normalizeSpace(otherValue.getStringValue()).trim());
		}
		catch (NumberFormatException nfe)
		{
			return false;
		}
		catch (XPathException e)
		{
			return false;
		}
	}

	/**
	 * The branches match the order used in getNonNumericText. Enumerable and QName facts are both
	 * stored as a QName, and encoded HTML is added as markup rather than plain text.
	 */
	private void setIXContent(XBRLFactNonNumeric fact)
	{
		if (fact.isEnumerable())
		{
			setQName(fact.getQNameValue());
		} else if (fact.isQName())
		{
			setQName(fact.getQNameValue());
		} else if (fact.isEncodedHTML())
		{
			addHTMLText(fact.getStringValue(),true);
		} else
			setText(fact.getStringValue());

	}
}
