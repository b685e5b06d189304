package com.rs.xbrl.common.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Help/About dialog of an application: its image (when the owner window gives one), its
 * name, version and the Java it runs on.
 */
public class AboutDialog extends JDialog {

	private static final long serialVersionUID = 6116478932373622941L;

	/**
	 * Implemented by application windows that have an image to show in their about dialog.
	 */
	public interface HasAboutDialogImage {
		Image getApplicationImage();
	}

	public AboutDialog(JFrame owner, String title, String version) {
		super(owner, "About " + title, true);
		JPanel content = new JPanel(new BorderLayout(12, 12));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		if (owner instanceof HasAboutDialogImage) {
			Image img = ((HasAboutDialogImage) owner).getApplicationImage();
			if (img != null) {
				content.add(new JLabel(new ImageIcon(img)), BorderLayout.WEST);
			}
		}
		content.add(new JLabel("<html><b>" + title + "</b><br>Version " + version + "<br><br>Java "
				+ System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")</html>"), BorderLayout.CENTER);
		JButton ok = new JButton("OK");
		ok.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
	}
}
