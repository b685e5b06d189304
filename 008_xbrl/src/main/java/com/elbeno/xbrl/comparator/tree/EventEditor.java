/*
 * Edits an event's note inside a tree: editing starts from the node's note text rather than from
 * the node, and when editing stops the typed text is written back into that node's event.
 * getTreeCellEditorComponent must run before getCellEditorValue, because the latter reads the node
 * and container the former saved.
 */
package com.elbeno.xbrl.comparator.tree;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;

public class EventEditor extends DefaultTreeCellEditor {
	private DefaultTreeCellEditor.EditorContainer editorComponent=null;
	private EventTreeNode node=null;
	public EventEditor(JTree tree, DefaultTreeCellRenderer renderer) {
		super(tree,renderer);
	}
	@Override
	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
		node=(EventTreeNode) value;
		editorComponent=(DefaultTreeCellEditor.EditorContainer) super.getTreeCellEditorComponent(tree, node.getEvent().getNote(), isSelected, expanded, leaf, row);
		return editorComponent;
	}
	public Object getCellEditorValue() {
		// Assumes the container's first child is the text field that the base editor placed there.
		DefaultTreeCellEditor.DefaultTextField item=(DefaultTreeCellEditor.DefaultTextField) editorComponent.getComponents()[0];
		node.getEvent().setNote(item.getText());
		return node;
	}	
}
