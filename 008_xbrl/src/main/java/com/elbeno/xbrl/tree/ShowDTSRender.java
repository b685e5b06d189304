/*
 * Renders tree cells with the standard text and colours, then swaps in the icon chosen by the node
 * itself.
 */
package com.elbeno.xbrl.tree;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 *
 * 
 * Custom tree renderer for show DTS trees
 * 
 */
public class ShowDTSRender extends DefaultTreeCellRenderer
{
  private static final long serialVersionUID = -1992580666807807255L;
  
  public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus)
  {
    // Runs first to set text, colours and the default icon. Values that are not DTSTreeNode keep
    // that default.
    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    if(value instanceof DTSTreeNode) this.setIcon(((DTSTreeNode)value).selectIcon(sel, expanded));
    return this;
  }    
}
