/*
 * Declares one accessor through which implementers supply a compiled java.util.regex Pattern for
 * their current operation.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Pattern;

public interface IXTPatternFunction {
	public Pattern getIXTCurrentOperationPattern();
}
