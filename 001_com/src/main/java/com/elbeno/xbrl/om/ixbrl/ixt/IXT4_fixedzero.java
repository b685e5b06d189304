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
        // This tests reference identity. The ZERO instance that forward returns maps to "Zero";
        // any other item, even another zero, gives null.
        if(anyItem == DecimalValue.ZERO){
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
