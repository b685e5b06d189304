package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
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

/**
 * XPath extension function: FunctionDeclaration#XFI_decimals:
 * Returns the @decimals declaration of the numeric XBRL fact item, 
 * in the same format as its corresponding @precision operational function.
 * Raises an F#xfie_item_is_not_numeric error if the node that is specified is
 * not numeric
 */
public class XFI_decimals extends XFFunction {

	private static final long serialVersionUID = 8261293220054756735L;

	/*
	* (non-Javadoc)
	* 
	* @see com.elbeno.xbrl.om.formula.functions.XFFunction#evaluateItem(net.sf.
	* saxon.expr.XPathContext)
	*/
	public Item evaluateItem(XPathContext context) throws XPathException {
	
		Item xbrlNode = argument[0].evaluateItem(context);
		long decimals;
		
		if (xbrlNode instanceof XBRLFactItem) {
			if (xbrlNode instanceof XBRLFactNumeric){
				XBRLFactNumeric nmr = (XBRLFactNumeric) xbrlNode;
				// In decimals mode the stored or inferred decimals value is reported directly.
				if (nmr.getFormat()==XBRLNumber.ExactitudeMode.DECIMALS){
					decimals = nmr.getNumericValue().getDecimalsRealOrInferred();
					// The value XBRLNumber.INF is reported as the string INF instead of an integer.
					if (XBRLNumber.INF == decimals){
						return new StringValue("INF");
					}
					try {
						return Int64Value.makeIntegerValue(decimals);
					} catch (Exception e){
						// Any failure to build the integer is reported as XPTY0004.
						throw new XPathException(e.getMessage(), "XPTY0004");
					}
				}else{
					int prec = ((XBRLFactNumeric) xbrlNode).getNumericValue().getPrecisionRealOrInferred();
					if (prec == XBRLNumber.INF){
						return new StringValue("INF");
					}
					double px = ((XBRLFactNumeric) xbrlNode).getBigDecimal().abs().doubleValue();
					if (px == 0){
						return new StringValue("INF");
					}
					// Converts precision to decimals using the count of integer digits. For
					// example, precision 4 on 1234.5 gives 4-(3+1)=0, and on 0.0123 gives
					// 4-(-2+1)=5.
					decimals = (long) (prec-(Math.floor(Math.log10(px))+1));
					return (new Int64Value(decimals)).copyAsSubType(BuiltInAtomicType.INTEGER);
				}
			}else{
				throw new XFIEItemIsNotNumeric((XBRLFact)xbrlNode);
			}
		}

		// Only a node that is not a fact item reaches this point, because numeric items return
		// above and non-numeric items throw.
		String cnp = ((XMLFragment) xbrlNode).getNodeName().getPrefix();
		String cn = ((cnp == null || cnp.length() == 0) ? "" : (cnp + ":")) + ((XMLFragment) xbrlNode).getNodeName().getLocalPart();
		throw new XPathException("The node '" + cn + "' is not an XBRL Fact item!", "XPTY0004");
	}
}
