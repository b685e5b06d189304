package com.elbeno.xbrl.om.ixbrl.ixt;

import net.sf.saxon.value.BooleanValue;

/**
 * Base class for functions following a pattern for Forward transformation on Boolean values.
 *
 * Extensions to this class is responsible for implementing only the "forward" method.
 *
 */
public abstract class IXTForwardBoolean extends IXTForward<BooleanValue> {

}
