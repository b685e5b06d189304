/*
 * Parses German-style numbers with dot thousands separators and a comma decimal mark, such as
 * "1.234,5", into an xs:decimal, and formats decimals back in that style. forward validates the
 * shape with a regex before rewriting the separators. backward uses Java's German number format,
 * and evaluateItem raises XPTY0004 on a null result.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;

public class IXT1_numdotcomma extends IXTForwardBackwardNumeric{

	/**
	 * This is the qualified name of this transformation in the ixt namespace, with local part
	 * numdotcomma.
	 */
	public static final QName qnIXT1 = new QName("http://www.xbrl.org/inlineXBRL/transformation/2010-04-20","numdotcomma", "ixt");
		
	/**
	 * There is no minus sign here. One to three digits come first, then dot-separated groups of
	 * exactly three, then an optional comma fraction.
	 */
	private static Pattern pattern = java.util.regex.Pattern.compile("^(\\d{1,3}(?:\\.\\d{3})*(?:\\,\\d+)?)$");
	/**
	 * This is the cap on fraction digits used by both formatters in backward.
	 */
	private static int maxNumberOfDecimals = 6785;
		
	@Override
	public DecimalValue forward(String value) throws XPathException {
		/*
		 * Schema: numdotcomma
		 * Example: 5.000.000 -> 5000000, 0,3825 -> 0.3825
		 */
		Matcher m = pattern.matcher(value.trim());
			
		if (m.matches() && (m.groupCount() == 1)) {
			// Dots must be removed before the comma becomes a dot; otherwise the new decimal point
			// would be deleted too. For example, "1.234,5" gives "1234.5".
			value = value.replace(".", "").replace(",", ".");
			DecimalValue xValueg = (DecimalValue)DecimalValue.makeDecimalValue(value, true).asAtomic();
			return xValueg;
		} else {
			// No match
			return null;
		}					
	}
	
	@Override
	public String backward(Item item, int scale, String decimalSeparator) throws XPathException {
		
		// Whole values within int range take this branch. Anything else, including decimals, goes
		// to the catch.
		try{
			// There are no decimals. German version in any case.
			int wholeValue = Integer.parseInt(item.getStringValue());

			// The German locale groups with dots and uses a comma for decimals, so 5000000 gives
			// "5.000.000" and then ",0".
			NumberFormat format = NumberFormat.getNumberInstance(Locale.GERMAN);
			format.setMaximumFractionDigits(maxNumberOfDecimals);
			
			// We need to do this otherwise it is formatted with no decimals
			return format.format(wholeValue) + ",0";
			
		}catch (NumberFormatException e){
			// Not an integer: German format with decimals
			double decimalValue = Double.parseDouble(item.getStringValue());
			
			NumberFormat format = NumberFormat.getNumberInstance(Locale.GERMAN);
			format.setMaximumFractionDigits(maxNumberOfDecimals);
			
			// For a decimal, 1234.5 gives "1.234,5".
			return format.format(decimalValue);			
		}		
	}
	
	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		// First parameter: number
		String value = this.argument[0].evaluateItem(context).getStringValue();		
		DecimalValue xValueg = this.forward(value);
		
		if (xValueg != null)
			return (Item)xValueg;
		else
			throw new XPathException("Invalid input value '" + value +"' for transformation funcion " + this.getDisplayName(), "XPTY0004", context);
	}	
}
