/*
 * Converts numeric facts to inline markup and back. The rich constructor writes ix:unitRef, and
 * for non-nil, non-fraction facts it also writes ix:sign, ix:decimals and the text. The text comes
 * from the format's backward transform when one exists, otherwise from the shared display format.
 * getFact rebuilds an XBRLFactNumeric from the attributes, using the property set's scaled and
 * signed value, and records two history events. isEquivalent compares the attribute sets first,
 * then the scaled and signed value strings.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.dts.history.ApiHistoricalEventImpl;
import com.elbeno.xbrl.dts.history.HumanReadableHistoricalEventImpl;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.ixbrl.IXFunction;
import com.elbeno.xbrl.om.ixbrl.ixt.IXTForwardBackwardNumeric;
import com.elbeno.xbrl.om.ixbrl.ixt.IXTUtils;
import com.elbeno.xbrl.om.sax.IXBRLKeyElementsInterceptor;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;
import com.elbeno.xbrl.util.XMLTools;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;

import javax.xml.namespace.QName;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.IntegerValue;

public class BaseIXFactNumeric extends BaseIXFactItem {

	private static final long serialVersionUID = 6040747327607622035L;

	/**
	 * Groups thousands, keeps at least one integer digit and up to 32 fraction digits, using
	 * default-locale symbols. For example, 1234567.5 gives "1,234,567.5" with comma grouping, and
	 * 3.0 gives "3".
	 */
	static final DecimalFormat dispFormat = new DecimalFormat("#,##0.################################", DecimalFormatSymbols
			.getInstance());

	public BaseIXFactNumeric(DTSContainer container) {
		super(container);
	}

	protected BaseIXFactNumeric(HTMLDocumentImpl ownerDocument, QName nodeName, XBRLFactNumeric fact, int id, boolean showBracket,
			int scale, QName format) {
		super(ownerDocument, nodeName, fact, id);
		setIXUnit(fact);
		// isNil reads the nil state that BaseIXFact's constructor has already set, so this check
		// must follow super.
		if (!isNil()) {
			if (!fact.isFraction()) {
				setIXSign(fact);
				setIXContentText(fact, showBracket, scale, format);
			}
		}
	}

	/**
	 * This constructor writes only the unit reference, leaving sign, text, decimals and nil
	 * handling to the caller.
	 */
	protected BaseIXFactNumeric(HTMLDocumentImpl ownerDocument, QName nodeName, XBRLFactNumeric fact, int id) {
		super(ownerDocument, nodeName, fact, id);
		setIXUnit(fact);
	}

	public static String formatNumericAsExcel(double value) {
		return dispFormat.format(value);
	}

	@Override
	public XBRLFact getFact(IXBRLKeyElementsInterceptor propertySet) throws XPathException {
		XBRLFactNumeric fact = new XBRLFactNumeric(getContainer());

		setName(fact);
		setAttributes(fact, propertySet);
		setContext(fact);
		setUnit(fact);
		if (!setNil(fact)) {
			// The property set applies ix:scale and ix:sign to the element text, so the stored
			// value is the signed, scaled number.
			fact.setValue(propertySet.getScaledAndSign(this));
			String decimals = getAttributeValue(IX10Attributes.qnIXDecimals);
			if (decimals != null) {
				fact.setDecimals(decimals);
			}
			String precision = getAttributeValue(IX10Attributes.qnIXPrecision);
			if (precision != null) {
				fact.setPrecision(precision);
			}

		}
		// The human-readable event records the element's string form and its effective value. The
		// API event keeps a reference to this element.
		fact.addEvent(new HumanReadableHistoricalEventImpl(new Date(), toString(), propertySet.getEffectiveValue(this), "ixbrl"));
		fact.addEvent(new ApiHistoricalEventImpl(this, "ixbrlAPI"));
		return fact;
	}

	private void setIXContentText(XBRLFactNumeric fact, boolean showBracket, int scale, QName format) {
		setIXDecimals(fact);
		IXFunction function = IXTUtils.getFunction(format);
		// Only a format whose function supports the backward direction takes the transform path. A
		// null format, or any other function, falls through to plain display formatting.
		boolean backward = function instanceof IXTForwardBackwardNumeric;

		if (backward) {
			IXTForwardBackwardNumeric numericFunction = (IXTForwardBackwardNumeric) function;
			XBRLNumber n = fact.getNumericValue();
			try {
				BigDecimal value = n.getBigDecimal();
				// Only the absolute value is converted, because the sign is carried by ix:sign.
				// The value is divided by ten to the scale, as ix:scale multiplies it back.
				// The scale is passed negated.
				BigDecimal posValue = value.abs().scaleByPowerOfTen(-scale);
				String posString = posValue.toPlainString();
				DecimalValue forwardValue = (DecimalValue) DecimalValue.makeDecimalValue(posString, false).asAtomic();
				// Example: value -1500000 with scale 3 gives posValue 1500.000 (scaleByPowerOfTen
				// keeps the digits and moves the decimal point), so posString is "1500.000".
				int precision = n.getPrecisionRealOrInferred();
				setValue(numericFunction.backward(forwardValue, -scale, XBRLFactNumeric.parseExactitudeValue(precision)));
				if (format != null) {
					setIXFormat(format);
				}
			} catch (XPathException e) {
				// Any transform failure falls back to the plain formatting path below and also
				// suppresses ix:scale, since the text is then unscaled.
				backward = false;
			}
		}
		if (!backward) {
			String contentText = formatNumericAsExcel(fact.getNonFractionValue(showBracket));

			if (fact.getNumericValue().getBigDecimal().signum() < 0) {
				// Drops the leading minus that dispFormat puts before a negative number, because
				// ix:sign already carries it. For example, "-1,234.5" becomes "1,234.5".
				contentText = contentText.substring(1);
			}
			setText(contentText);
		}
		// ix:scale is written only for a non-zero scale applied to the text by the backward path.
		if (backward && scale != 0) {
			setIXScale(scale);
		}

	}

	private int setIXDecimals(XBRLFactNumeric fact) {
		// A real or inferred decimals value is always written. The INF marker becomes the literal
		// "INF", and any other count is written in decimal, for example "2".
		int decimals = fact.getNumericValue().getDecimalsRealOrInferred();
		// XBRLNumber.INF marks infinite decimals
		if (decimals != XBRLNumber.INF) {
			setAttribute(IX10Attributes.qnIXDecimals, String.valueOf(decimals));
		} else {
			setAttribute(IX10Attributes.qnIXDecimals, "INF");
		}
		return decimals;
	}

	private void setIXSign(XBRLFactNumeric fact) {
		if (fact.getNumericValue().getBigDecimal().signum() < 0) {
			setAttribute(IX10Attributes.qnIXSign, "-");
		} else {
			delAttribute(IX10Attributes.qnIXSign);
		}
	}

	private void setIXScale(int scale) {
		if (scale == 0) {
			delAttribute(IX10Attributes.qnIXScale);
		} else {
			try {
				// The scale is stored as a typed integer atomic value rather than a string.
				addAttribute(IX10Attributes.qnIXScale, IntegerValue.makeIntegerValue(scale).asAtomic());
			} catch (ValidationException e) {
				XMLTools.noop();
			}
		}
	}

	private void setIXUnit(XBRLFactNumeric fact) {
		String id = fact.getUnit().getId();
		setAttribute(IX10Attributes.qnIXUnitRef, id);
	}

	protected void setUnit(XBRLFactNumeric fact) {
		String unit = getAttributeValue(IX10Attributes.qnIXUnitRef);
		// Trimmed like contextRef, so surrounding whitespace in the unit reference is dropped.
		fact.addAttribute(XBRLFactNumeric.unitRef, unit.trim());
	}

	@Override
	public boolean isEquivalent(BaseIXFact ixFact, IXBRLKeyElementsInterceptor propertySet) {
		// A NumberFormatException or XPathException raised while scaling either element makes the
		// pair count as not equivalent.
		try {
			if (equivalentAttributeSet(ixFact, propertySet)) {
				// compare the scaled and signed values as strings.
				AtomicValue value1 = propertySet.getScaledAndSign(this);
				AtomicValue value2 = propertySet.getScaledAndSign(ixFact);

				String string1 = value1.getStringValue();
				String string2 = value2.getStringValue();
				return string1.equals(string2);
			}
		} catch (NumberFormatException nfe) {
			XMLTools.noop();
		} catch (XPathException e) {
			XMLTools.noop();
		}
		return false;
	}

}
