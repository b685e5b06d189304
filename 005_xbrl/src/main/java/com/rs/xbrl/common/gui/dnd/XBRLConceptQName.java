package com.rs.xbrl.common.gui.dnd;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * A concept dragged between applications: its qualified name and its type code (bits 3 to 6 of
 * the type tell the kind of value; 1 is numeric).
 */
public class XBRLConceptQName implements Serializable {

	private static final long serialVersionUID = -5048431938571311096L;
	private final QName qname;
	private final int type;

	public XBRLConceptQName(QName qname, int type) {
		this.qname = qname;
		this.type = type;
	}

	public QName getQname() {
		return qname;
	}

	public int getType() {
		return type;
	}

	public String toString() {
		return qname.toString();
	}
}
