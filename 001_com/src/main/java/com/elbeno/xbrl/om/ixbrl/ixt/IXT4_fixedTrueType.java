/*
 * Implements a transformation that always yields xs:boolean true. forward ignores its input,
 * evaluateItem calls forward(null) without reading any argument, and backward returns "true" for
 * any item.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * The Class IXT4_fixedTrueType.
 */
public class IXT4_fixedTrueType extends IXTForwardBackwardBoolean {
    
    /* (non-Javadoc)
     * @see com.elbeno.xbrl.om.ixbrl.ixt.IXTForward#forward(java.lang.String)
     */
    @Override
    public BooleanValue forward(String input) throws XPathException {
        return BooleanValue.TRUE;
    }
    
    @Override
    public String backward(Item anyItem) throws XPathException {
        return Boolean.TRUE.toString();
    }
    
    public Item evaluateItem(XPathContext context) throws XPathException {
        return forward(null);
    }
}
