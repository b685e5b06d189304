/*
 * Implements a transformation whose result is always the empty string. forward ignores its input,
 * evaluateItem calls forward(null) without reading any argument, and backward returns "" for any
 * item.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * The Class IXT4_fixedEmptyType.
 */
public class IXT4_fixedEmptyType extends IXTForwardBackwardString {
    
    /* (non-Javadoc)
     * @see com.elbeno.xbrl.om.ixbrl.ixt.IXTForward#forward(java.lang.String)
     */
    @Override
    public StringValue forward(String input) throws XPathException {
        return new StringValue("");
    }
    
    @Override
    public String backward(Item anyItem) throws XPathException {
        return "";
    }
    
    public Item evaluateItem(XPathContext context) throws XPathException {
        return forward(null);
    }
}
