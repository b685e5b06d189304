/*
 * Single no-argument callback that may fail with a Saxon XPathException.
 */
package com.elbeno.xbrl.om.sax;

import net.sf.saxon.trans.XPathException;

public interface ActionOnElementEnd {

	public void onElementEnd() throws XPathException;
}
