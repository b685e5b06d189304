package com.elbeno.xbrl.om.formula.functions;

import java.util.GregorianCalendar;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;

/**
 * XPath extension function: FunctionDeclaration#XFI_end_equal:
 * Returns true if the XBRL end instants, represented by XPath dateTime items, of the first argument,
 * represented by an XBRL period node, is equal to the XBRL end instant of the second
 * argument of the function.
 * Returns False otherwise 
 * 
 */
public class XFI_end_equal extends XFFunction {

	private static final long serialVersionUID = 5461697199591032994L;

	/*
	* (non-Javadoc)
	* 
	* @see com.elbeno.xbrl.om.formula.functions.XFFunction#evaluateItem(net.sf.
	* saxon.expr.XPathContext)
	*/
	public Item evaluateItem(XPathContext context) throws XPathException {
		// compareTo compares the calendar instants, so equal values in different representations
		// still match.
		return BooleanValue.get(
			getGregorianCalendar(argument[0].evaluateItem(context)).compareTo(
			getGregorianCalendar(argument[1].evaluateItem(context)))==0
		); 
	}	
	
	private GregorianCalendar getGregorianCalendar(Item xbrlNode){
		if (xbrlNode instanceof DateValue) {
			GregorianCalendar c = ((DateValue)xbrlNode).getCalendar();
			// A date is taken as the end of that day, which is the next midnight. So date D
			// compares equal to dateTime D+1 at 00:00:00.
			c.add(GregorianCalendar.HOUR, 24);
			return c;
		}
		if (xbrlNode instanceof DateTimeValue) {
			return ((DateTimeValue)xbrlNode).getCalendar();
		}
		return null;
	}

}
