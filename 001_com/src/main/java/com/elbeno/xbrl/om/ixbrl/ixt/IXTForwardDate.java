package com.elbeno.xbrl.om.ixbrl.ixt;

import net.sf.saxon.value.GDateValue;

/**
 * Base class for functions following a pattern for Forward transformation on Date values.
 *
 * Extensions to this class is responsible for implementing only the "forward" method.
 *
 */
public abstract class IXTForwardDate extends IXTForward<GDateValue> {

}
