/*
 * Implementers supply their value key as a Saxon AtomicSequence.
 */
package com.elbeno.xbrl.om;

import net.sf.saxon.om.AtomicSequence;

public interface XBRLValueKey 
{
	public AtomicSequence getValueKey();
}
