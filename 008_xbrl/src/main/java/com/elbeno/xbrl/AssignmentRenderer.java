/*
 * Renders tree cells with the default look, but uses the icon chosen by EventTreeNodeI nodes and
 * shows an assignment's text entries, one per line, as the tooltip.
 */
package com.elbeno.xbrl;

import com.elbeno.xbrl.comparator.tree.EventTreeNodeI;

import java.awt.Component;
import java.util.Iterator;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A renderer for assignment tree nodes.
 * 
 */
public class AssignmentRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 5998349403566203382L;

	/* (non-Javadoc)
	 * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
	 */
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded,
				leaf, row, hasFocus);
		// The same renderer instance paints every cell, so the tooltip is cleared first to keep a
		// previous assignment's text off other nodes.
		this.setToolTipText(null);
		if (value instanceof EventTreeNodeI) {
			this.setIcon(((EventTreeNodeI) value).selectIcon(selected, expanded));
		}
		if (value instanceof AssignmentTreeNode) {
			Iterator i =((AssignmentTreeNode)value).getAssignment().getText();
			StringBuffer sb = new StringBuffer();
			while (i.hasNext()) {
				sb.append((String)i.next());
				sb.append("\n");
			}
			// Blank or whitespace-only text leaves the tooltip null, so no tooltip appears.
			if (sb.toString().trim().length() > 0) {
				this.setToolTipText(sb.toString().trim());
			}
		}
		return this;
	}

}
