/*
 * Converts a lone dash into the decimal zero and passes any other text straight to Saxon's decimal
 * parser. The reverse direction writes zero back as a dash. evaluateItem raises XPTY0004 if
 * forward yields null.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;

public class IXT1_numdash extends IXTForwardBackwardNumeric{
	
	@Override
	public DecimalValue forward(String value) throws XPathException {
		/*
		 * Schema: numdash
		 * Example: any number or dash
		 */
		
		DecimalValue xValueg = (DecimalValue)DecimalValue.makeDecimalValue(value.trim().equals("-") ? "0" : value, true).asAtomic();
		// Only a trimmed "-" becomes "0". Other input is parsed as given, untrimmed.
		return xValueg;		
	}
	
	@Override
	public String backward(Item item, int scale, String decimalSeparator) throws XPathException {
		
		double numericValue = Double.parseDouble(item.getStringValue());		
		// Any value equal to zero, such as "0.00", maps back to "-". Every other number gives
		// null.
		if (numericValue == 0.0)
			return "-";
		else
			return null;			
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
