/*
 * A menu item that, on each click, reads the JVM's Runtime figures and shows maximum, reserved and
 * used memory in megabytes, with a hint about the -Xmx start option.
 */
package com.rs.xbrl.common.gui;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Menu item "Memory options...": shows how much memory the program has and uses, and how to
 * give it more.
 */
public class MemoryOptionsMenuHelper extends JMenuItem {

	private static final long serialVersionUID = -5722102919046542617L;

	public MemoryOptionsMenuHelper(final JFrame owner) {
		super("Memory options...");
		addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				Runtime rt = Runtime.getRuntime();
				long mb = 1024L * 1024L;
				// Integer division drops any fraction: 1536.9 MB shows as 1536 MB. Used memory is
				// total minus free, so it counts only the heap reserved so far.
				String text = "Maximum memory: " + rt.maxMemory() / mb + " MB\n"
						+ "Reserved memory: " + rt.totalMemory() / mb + " MB\n"
						+ "Used memory: " + (rt.totalMemory() - rt.freeMemory()) / mb + " MB\n\n"
						+ "The maximum is set when the program starts,\nwith the Java option -Xmx (for example -Xmx2g).";
				JOptionPane.showMessageDialog(owner, text, "Memory options", JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}
}
