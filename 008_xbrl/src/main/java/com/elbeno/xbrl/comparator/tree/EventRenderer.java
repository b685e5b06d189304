/*
 * Draws event tree nodes with the default label and colours, then replaces the icon with the one
 * the node picks for its selected and expanded state; other values keep the default icon.
 */
package com.elbeno.xbrl.comparator.tree;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class EventRenderer extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = -8158109568365178277L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
		boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(
            tree, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof EventTreeNode) {
        	// EventTreeNode.selectIcon returns null, so event nodes end up with no icon.
        	setIcon(((EventTreeNode) value).selectIcon(sel,expanded));
        }
        return this;
	}
}
