/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.validate.StartTagBufferEE, written from the project's
 * callers: the start-tag buffer whose namespace context the content validators use to resolve prefixes.
 */
package com.saxonica.ee.validate;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;

/**
 * Buffers start tags and answers namespace prefix lookups for the validators.
 */
public class StartTagBufferEE extends StartTagBuffer {

	public StartTagBufferEE(Receiver next) {
		super(next);
	}
}
