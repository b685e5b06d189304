package com.rs.xbrl.common.gui.dnd;

import java.awt.datatransfer.DataFlavor;

/**
 * Flavor of one concept (XBRLConceptQName) dragged from another application: a serialized
 * object, so it can cross process boundaries.
 */
public class XBRLConceptRemoteDataFlavor extends DataFlavor {

	private static final long serialVersionUID = 1L;
	public static final XBRLConceptRemoteDataFlavor Instance = new XBRLConceptRemoteDataFlavor();

	public XBRLConceptRemoteDataFlavor() {
		super(XBRLConceptQName.class, "XBRL concept");
	}
}
