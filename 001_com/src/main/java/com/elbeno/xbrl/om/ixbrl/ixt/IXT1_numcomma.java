package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;

/**
 * Reads a number with a comma decimal separator and no grouping into an xs:decimal.
 */
public class IXT1_numcomma extends IXTForwardBackwardNumeric{

	/**
	 * Optional minus, digits, and an optional comma with decimals. Grouping separators are
	 * rejected.
	 */
	private static Pattern pattern = java.util.regex.Pattern.compile("^(-?\\d+(?:\\,\\d+)?)$");
		
	@Override
	public DecimalValue forward(String value) throws XPathException {
		/*
		 * Schema: numcomma
		 * Example: 5000000 -> 5000000, 0,3825 -> 0.3825
		 */
		Matcher m = pattern.matcher(value.trim());
		
		if (m.matches() && (m.groupCount() == 1)) {
			// The comma is swapped for a dot, e.g. "0,3825" becomes "0.3825". The decimal parse
			// validates.
			DecimalValue xValueg = (DecimalValue)DecimalValue.makeDecimalValue(value.replace(",", "."), true).asAtomic();
			return xValueg;
		} else {
			// No match
			return null;
		}					
	}
	
	@Override
	public String backward(Item item, int scale, String decimalSeparator) throws XPathException {
		
		try{
			// Whole numbers get ",0", e.g. 5000000 gives "5000000,0". Anything else is written
			// in plain decimal notation with the dot swapped, e.g. 0.3825 gives "0,3825".
			return new java.math.BigInteger(item.getStringValue()).toString() + ",0";	
		}catch (NumberFormatException e){
			// Not an integer: write the decimals with a comma
			return new java.math.BigDecimal(item.getStringValue()).toPlainString().replace('.', ',');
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
