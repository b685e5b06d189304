/*
 * Wraps an XBRL resource together with a number that defaults to -1. equals accepts another Note
 * or an XBRLResource and delegates to s_equal2, and hashCode uses the resource.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.exLinks.XBRLResource;

public class Note {

	public Note() {
		res = null;
	}
	@Override
	public boolean equals(Object o) {
		if (o instanceof XBRLResource) return res.s_equal2(o);
		else if (o instanceof Note) return res.s_equal2(((Note) o).res);
		return false;
	}
	@Override
	public int hashCode() {
		return res.hashCode();
	}
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public XBRLResource getRes() {
		return res;
	}
	
	int number = -1;
	XBRLResource res;
}
