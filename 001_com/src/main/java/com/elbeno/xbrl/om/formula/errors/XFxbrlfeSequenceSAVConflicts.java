/*
 * Signals the xbrlfe:sequenceSAVConflicts validation error. It passes the superclass a fixed QName
 * in the 2008 formula error namespace, with prefix xbrlfe, and the text stored under key
 * XFxbrlfeSequenceSAVConflicts in the Messages bundle. All three constructors build the same error
 * code and the same message.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

/**
 * Validation exception for the xbrlfe:sequenceSAVConflicts error
 *
 */
public class XFxbrlfeSequenceSAVConflicts extends XFValidationException {
	/**
	 * A fixed serialization identifier: changing it stops instances serialized earlier from
	 * deserializing.
	 */
	private static final long serialVersionUID = -3950165059855913489L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlfeSequenceSAVConflicts() {
		super(new QName("http://xbrl.org/2008/formula/error", "sequenceSAVConflicts", "xbrlfe"), Messages.getString("XFxbrlfeSequenceSAVConflicts"));
	}
	
	public XFxbrlfeSequenceSAVConflicts (QName errorCode) {
		super(new QName("http://xbrl.org/2008/formula/error", "sequenceSAVConflicts", "xbrlfe"), Messages.getString("XFxbrlfeSequenceSAVConflicts"));
	}
	
	public XFxbrlfeSequenceSAVConflicts (XdmNode context, QName errorCode) {
		super(new QName("http://xbrl.org/2008/formula/error", "sequenceSAVConflicts", "xbrlfe"), Messages.getString("XFxbrlfeSequenceSAVConflicts"));
	}
}
