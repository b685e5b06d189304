/*
 * Tree node for an XBRL instance document. All document behaviour comes from the document base
 * class, and this class only supplies a fixed icon.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class DTSContainerXBRLInstance extends DTSContainerXBRLDocument {

	private static final long serialVersionUID = -1145199231826268073L;

	/**
	 * Loaded once for the class from the class path, and shared by every instance node.
	 */
	private static final Icon icon = new ImageIcon(DTSContainerXBRLInstance.class.getResource("/res/instance16x16.png"));

	public DTSContainerXBRLInstance(String label, XBRLInstance instance, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		// Going through Object lets the instance be passed where an XBRLDocument is expected
		// without a compile-time relation between the two types.
		super(label, (XBRLDocument)(Object)instance, parents, model);
	}

	/**
	 * The same icon is returned whatever the selection or expansion state.
	 */
	public Icon selectIcon(boolean selected, boolean expanded) {
		return icon;
	}

}
