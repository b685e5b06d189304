package com.rs.xbrl.common.gui.dnd;

import java.awt.datatransfer.DataFlavor;

/**
 * Flavor of trees of concepts (XBRLConceptTreeArray) dragged from another application: a
 * serialized object, so it can cross process boundaries.
 */
public class XBRLConceptTreeDataFlavor extends DataFlavor {

	private static final long serialVersionUID = 1L;
	public static final XBRLConceptTreeDataFlavor Instance = new XBRLConceptTreeDataFlavor();

	public XBRLConceptTreeDataFlavor() {
		super(XBRLConceptTreeArray.class, "XBRL concept trees");
	}
}
