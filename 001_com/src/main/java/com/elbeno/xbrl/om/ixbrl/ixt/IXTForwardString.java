package com.elbeno.xbrl.om.ixbrl.ixt;

import net.sf.saxon.value.StringValue;

/**
 * Base class for functions following a pattern for Forward transformation on String values.
 *
 * Extensions to this class is responsible for implementing only the "forward" method.
 *
 */
public abstract class IXTForwardString extends IXTForward<StringValue> {

}
