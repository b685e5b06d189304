/*
 * Every event is first dispatched normally, and only then is a menu built, for a popup-trigger
 * mouse event that no one consumed. The event must land on a text component with no popup menu of
 * its own, and no menu may be open at the time. The menu is made fresh for each trigger, so its
 * items follow the component's current selection and editability.
 */
package com.elbeno.xbrl.uitools;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Event queue that gives every text component a Cut, Copy, Paste and Select All popup menu on
 * the popup trigger (usually the right mouse button).
 */
public class TCPopupEventQueue extends EventQueue {

	public TCPopupEventQueue() {
		super();
	}

	protected void dispatchEvent(AWTEvent event) {
		// Dispatching first lets the component consume the trigger or open its own menu, which the
		// checks below then detect.
		super.dispatchEvent(event);
		if (!(event instanceof MouseEvent)) return;
		MouseEvent me = (MouseEvent) event;
		if (!me.isPopupTrigger() || me.isConsumed()) return;
		// Finds the component under the pointer, since the event's source may be a container of
		// the text component.
		Component c = SwingUtilities.getDeepestComponentAt(me.getComponent(), me.getX(), me.getY());
		if (!(c instanceof JTextComponent)) return;
		// a menu of the component itself wins
		if (MenuSelectionManager.defaultManager().getSelectedPath().length > 0) return;
		final JTextComponent tc = (JTextComponent) c;
		if (tc.getComponentPopupMenu() != null) return;
		JPopupMenu menu = new JPopupMenu();
		// A disabled field counts as not editable, e.g. a read-only field with selected text
		// offers only Copy and Select All.
		boolean editable = tc.isEditable() && tc.isEnabled();
		boolean selected = tc.getSelectionStart() != tc.getSelectionEnd();
		menu.add(new AbstractAction("Cut") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				tc.cut();
			}
		}).setEnabled(editable && selected);
		menu.add(new AbstractAction("Copy") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				tc.copy();
			}
		}).setEnabled(selected);
		menu.add(new AbstractAction("Paste") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				tc.paste();
			}
		}).setEnabled(editable);
		menu.addSeparator();
		menu.add(new AbstractAction("Select All") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				tc.selectAll();
			}
		}).setEnabled(tc.getDocument().getLength() > 0);
		// Converts the pointer position into the text component's coordinates so the menu opens
		// under the pointer.
		java.awt.Point p = SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), tc);
		menu.show(tc, p.x, p.y);
	}
}
