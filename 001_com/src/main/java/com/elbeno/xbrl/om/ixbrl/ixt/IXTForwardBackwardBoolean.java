package com.elbeno.xbrl.om.ixbrl.ixt;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * An extension on IXTForward that supports the backward operation. The backward operation is the
 * process of converting a value to string by applying some ix-term-typed transformation.
 *
 * Extensions to this class is responsible for implementing the "forward" and "backward" methods.
 *
 */
public abstract class IXTForwardBackwardBoolean extends IXTForwardBoolean {

    /**
     * Implementations render the boolean held by node as text in the format their forward method
     * parses.
     */
    public abstract String backward(Item node) throws XPathException;

}
