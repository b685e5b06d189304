/*
 * Builds a one-item Wiki menu. Its item passes the given help data to JWikiDelegate.show, which
 * opens the page in a browser or shows its address.
 */
package com.rs.xbrl.common.gui;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Wiki menu with the on-line help page of a window.
 */
public class JWikiMenu extends JMenu {

	private static final long serialVersionUID = -3563640187745386377L;

	public JWikiMenu(final JWikiDelegate.JWikiData data) {
		super("Wiki");
		JMenuItem item = new JMenuItem("On-line help...");
		item.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				JWikiDelegate.show(data);
			}
		});
		add(item);
	}
}
