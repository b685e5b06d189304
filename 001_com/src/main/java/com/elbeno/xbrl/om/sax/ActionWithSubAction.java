/*
 * Chains two callbacks into one; nesting instances builds longer chains.
 */
package com.elbeno.xbrl.om.sax;

import net.sf.saxon.trans.XPathException;

class ActionWithSubAction implements ActionOnElementEnd {

	private ActionOnElementEnd first;
	private ActionOnElementEnd next;
	
	ActionWithSubAction( ActionOnElementEnd first, ActionOnElementEnd next ) {
		this.first = first;
		this.next = next;
	}

	@Override
	public void onElementEnd() throws XPathException {
		// First always runs before next, and if first throws, next never runs.
		first.onElementEnd();
		next.onElementEnd();
	}
	
}
