/*
 * Returns the precision of a numeric fact item as an xs:nonNegativeInteger, using the value from
 * getPrecisionRealOrInferred. When that value equals XBRLNumber.INF, the result is the string
 * "INF" instead. A non-numeric item raises XFIEItemIsNotNumeric, and any other fact raises
 * XPTY0004 naming its element.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEItemIsNotNumeric;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLNumber;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;

public class XFI_precision extends XFFunction {

	private static final long serialVersionUID = 3285205016493990796L;
	
	public XFI_precision() {
		super();
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		XBRLFact fact = (XBRLFact) argument[0].evaluateItem(context);
		if (fact instanceof XBRLFactItem) {
			if (fact instanceof XBRLFactNumeric){
				// If getPrecisionRealOrInferred throws XBRLRuntimeException, the empty catch below
				// leaves this at 0, so the function returns 0 rather than failing.
				int precision = 0;
				try {
					precision = ((XBRLFactNumeric) fact).getNumericValue().getPrecisionRealOrInferred();
				} catch (XBRLRuntimeException e) {
				}
				// XBRLNumber.INF marks an infinite precision
				if (precision != XBRLNumber.INF) {
					// copyAsSubType returns the same integer, typed as xs:nonNegativeInteger.
					return  new Int64Value(precision).copyAsSubType(BuiltInAtomicType.NON_NEGATIVE_INTEGER);
				} else {
					return new StringValue("INF");
				}
			} else {
				throw new  XFIEItemIsNotNumeric(fact); // The fact is a non-numeric one
			}
		} else {
			String prefix = fact.getNodeName().getPrefix();
			String qname = ((prefix == null || prefix.length()==0)?"":(prefix + ":"))  + fact.getNodeName().getLocalPart();
			throw new XPathException("The node '" + qname + "' is not an XBRL Fact item!", "XPTY0004");
		}
	}

}
