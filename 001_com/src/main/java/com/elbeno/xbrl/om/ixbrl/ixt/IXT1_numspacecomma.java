/*
 * Parses numbers with space thousands separators and a comma decimal mark, such as "5 000 000,25",
 * into an xs:decimal, and formats decimals back that way. forward checks the shape with a regex
 * and then rewrites the separators. backward builds a German formatter whose grouping character is
 * changed to a space, and evaluateItem raises XPTY0004 when forward returns null.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;

public class IXT1_numspacecomma extends IXTForwardBackwardNumeric{
	
	/**
	 * This is the fraction-digit cap applied to the formatter in backward.
	 */
	private static int maxNumberOfDecimals = 6785;
	/**
	 * An optional minus sign comes first, then one to three digits, then whitespace-separated
	 * groups of exactly three, then an optional comma fraction.
	 */
	private static Pattern pattern = java.util.regex.Pattern.compile("^(-?\\d{1,3}(?:\\s\\d{3})*(?:\\,\\d+)?)$");
			
	@Override
	public DecimalValue forward(String value) throws XPathException {
		/*
		 * Schema: numspacecomma
		 * Example: 5 000 000 -> 5000000, 0,3825 -> 0.3825
		 */
		Matcher m = pattern.matcher(value.trim());
		
		if (m.matches() && (m.groupCount() == 1)) {
			// Spaces are removed first and then the comma becomes a dot, so "5 000 000,25" gives
			// "5000000.25".
			value = value.replace(" ", "").replace(",", ".");
			
			DecimalValue xValueg = (DecimalValue)DecimalValue.makeDecimalValue(value, true).asAtomic();
			return xValueg;
		} else {
			// No match
			return null;
		}					
	}
	
	@Override
	public String backward(Item item, int scale, String decimalSeparator) throws XPathException {
		
		DecimalFormat format = (DecimalFormat)NumberFormat.getInstance(Locale.GERMAN);
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        // getDecimalFormatSymbols returns a copy, so the changed symbols take effect only after
        // setDecimalFormatSymbols is called.
        symbols.setGroupingSeparator(' '); 
        format.setDecimalFormatSymbols(symbols);
        format.setMaximumFractionDigits(maxNumberOfDecimals);
        
	    try{
	    	int wholeValue = Integer.parseInt(item.getStringValue());	    	
			// A whole number such as 5000000 gives "5 000 000,0". A decimal such as 1234.5 falls
			// through to give "1 234,5".
			return format.format(wholeValue) + ",0";
							
		}catch (NumberFormatException e){
			// Not an integer: format with decimals
			double decimalValue = Double.parseDouble(item.getStringValue());			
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
