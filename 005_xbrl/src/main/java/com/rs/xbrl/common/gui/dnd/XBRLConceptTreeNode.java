package com.rs.xbrl.common.gui.dnd;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A dragged concept with the concepts below it (its children are XBRLConceptTreeNodes too).
 */
public class XBRLConceptTreeNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 2386010838419640372L;

	public XBRLConceptTreeNode(XBRLConceptQName concept) {
		super(concept);
	}

	public XBRLConceptQName getConceptNode() {
		return (XBRLConceptQName) getUserObject();
	}
}
