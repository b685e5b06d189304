/*
 * Adds a backward step that writes a numeric item as text, given a scale and an exactValue string.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public abstract class IXTForwardBackwardNumeric extends IXTForwardNumeric {

    public abstract String backward(Item node, int scale, String exactValue) throws XPathException;

}
