package com.rs.xbrl.common.gui.dnd;

import java.util.ArrayList;

/**
 * The trees of concepts of one drag, in order.
 */
public class XBRLConceptTreeArray extends ArrayList<XBRLConceptTreeNode> {

	private static final long serialVersionUID = -4126520985883569406L;

	public XBRLConceptTreeArray() {
		super();
	}
}
