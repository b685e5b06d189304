/*
 * Parses numbers with comma thousands separators and a dot decimal point, such as "5,000,000.25",
 * into an xs:decimal, and formats decimals back in that style. forward validates the shape with a
 * regex and then strips commas. backward uses a US NumberFormat, and evaluateItem raises XPTY0004
 * when forward returns null.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;

public class IXT1_numcommadot extends IXTForwardBackwardNumeric{
	
	/**
	 * An optional minus sign is followed by one to three digits, then groups of exactly three
	 * digits after each comma, then an optional dot fraction. So "5,00,000" fails.
	 */
	private static Pattern pattern = java.util.regex.Pattern.compile("^(-?\\d{1,3}(?:\\,\\d{3})*(?:\\.\\d+)?)$");
	/**
	 * This value is passed as the maximum fraction-digit count to the formatters in backward.
	 */
	private static int maxNumberOfDecimals = 6785;
	
		
	@Override
	public DecimalValue forward(String value) throws XPathException {
		/*
		 * Schema: numcommadot
		 * Example: 5,000,000 -> 5000000, 0.3825 -> 0.3825
		 */
		Matcher m = pattern.matcher(value.trim());
		
		if (m.matches() && (m.groupCount() == 1)) {
			// Only the commas are removed, so "5,000,000.25" becomes "5000000.25" for Saxon to
			// parse.
			DecimalValue xValueg = (DecimalValue)DecimalValue.makeDecimalValue(value.replace(",", ""), true).asAtomic();
			return xValueg;
		} else {
			// No match
			return null;
		}					
	}
	
	
	@Override
	public String backward(Item item, int scale, String decimalSeparator) throws XPathException {
		
		// Integer.parseInt succeeds only for whole values within int range. Decimals, or larger
		// values, fall to the double branch.
		try{
			// There are no decimals. US version in any case.
			int wholeValue = Integer.parseInt(item.getStringValue());
				
			// The US locale groups digits with commas, so 5000000 formats as "5,000,000" and then
			// gains ".0".
			NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
			format.setMaximumFractionDigits(maxNumberOfDecimals);
			
			// We need to do this otherwise it is formatted with no decimals
			return format.format(wholeValue) + ".0";
						
		}catch (NumberFormatException e){
			// Not an integer: US format with decimals
			double decimalValue = Double.parseDouble(item.getStringValue());
			
			NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
			format.setMaximumFractionDigits(maxNumberOfDecimals);
			
			// For a decimal, 1234.5 gives "1,234.5" with no suffix added.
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
