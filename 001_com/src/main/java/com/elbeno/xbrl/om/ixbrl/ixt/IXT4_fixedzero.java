package com.elbeno.xbrl.om.ixbrl.ixt;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;

/**
 * The Class IXT4_fixedzero.
 */
public class IXT4_fixedzero extends IXTForwardBackwardNumeric {
    
    /* (non-Javadoc)
     * @see com.elbeno.xbrl.om.ixbrl.ixt.IXTForward#forward(java.lang.String)
     */
    @Override
    public DecimalValue forward(String input) throws XPathException {
        // The input is never read, so null is allowed.
        return DecimalValue.ZERO;
    }
    
    @Override
    public String backward(Item anyItem, int scale, String currency) throws XPathException {
        // Any decimal item whose value is zero, including the ZERO instance that forward returns, maps to "Zero";
        // any other item gives null.
        if(anyItem instanceof DecimalValue && ((DecimalValue) anyItem).signum() == 0){
            return "Zero";
        }else{
            return null;
        }
    }
    
    public Item evaluateItem(XPathContext context) throws XPathException {
        // Passing null works because forward ignores its argument.
        return forward(null);
    }
}
