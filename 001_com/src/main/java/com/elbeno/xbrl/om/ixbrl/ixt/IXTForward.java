package com.elbeno.xbrl.om.ixbrl.ixt;

import com.elbeno.xbrl.om.ixbrl.IXFunction;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * The Class IXTForward.
 *
 * @param <T> the generic type
 */
public abstract class IXTForward<T extends Item> extends IXFunction {
    
    /**
     * Forward.
     *
     * @param input the input
     * @return the t
     * @throws XPathException the x path exception
     */
    public abstract T forward(String input) throws XPathException;
    
    /**
     * Evaluate item.
     *
     * @param context the context
     * @return the item
     * @throws XPathException the x path exception
     */
    public Item evaluateItem(XPathContext context) throws XPathException {
        // Only the string value of the first argument is passed to forward.
        String inValue = argument[0].evaluateItem(context).getStringValue();
        Item r = forward(inValue);
        if (r != null) {
            return r;
        }
        // forward returns null for input it cannot parse. That becomes XPTY0004, naming the input
        // and the function.
        throw new XPathException("Invalid input value '" + inValue + "' for transformation funcion "
                + getDisplayName(), "XPTY0004", context);
    }
}
