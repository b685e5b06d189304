/*
 * Renders nodes of the actions tree. EventTreeNodeI nodes take the icon they select for their
 * state, and ActionTreeNode nodes show their action's texts as a tooltip.
 */
package com.elbeno.xbrl;

import com.elbeno.xbrl.comparator.tree.EventTreeNodeI;

import java.awt.Component;
import java.util.Iterator;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ActionRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 5947889654771690351L;

	public ActionRenderer() {
		super();
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

		if (value instanceof EventTreeNodeI) {
			setIcon(((EventTreeNodeI) value).selectIcon(sel, expanded));
		}
		// The renderer component is reused for every cell, so the tooltip is cleared first;
		// otherwise one action's text would carry over to the next row.
		this.setToolTipText(null);
		if (value instanceof ActionTreeNode) {
			Iterator i = ((ActionTreeNode) value).getAction().getText();
			StringBuffer sb = new StringBuffer();
			while (i.hasNext()) {
				sb.append((String) i.next()).append("\n");
			}
			// Texts are joined with newlines and trimmed, so an action whose texts are all blank
			// gets no tooltip.
			if (sb.toString().trim().length() > 0) {
				this.setToolTipText(sb.toString().trim());
			}
		}

		return this;
	}
}
