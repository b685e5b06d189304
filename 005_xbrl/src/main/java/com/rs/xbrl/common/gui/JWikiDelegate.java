package com.rs.xbrl.common.gui;

import java.awt.Component;
import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;

/**
 * Opens pages of the product's on-line help (wiki) in the desktop browser. The base address is
 * the system property xbrl.rs.wiki, by default the vendor's wiki.
 */
public class JWikiDelegate {

	public static final String wikiBaseProperty = "xbrl.rs.wiki";
	private static final String defaultWikiBase = "http://www.vendor.example/wiki/";

	private JWikiDelegate() {
	}

	/**
	 * A help page and the component whose help it is (the parent of error messages).
	 */
	public static class JWikiData {
		private final String page;
		private final Component component;

		public JWikiData(String page, Component component) {
			this.page = page;
			this.component = component;
		}

		public String getPage() {
			return page;
		}

		public Component getComponent() {
			return component;
		}

		public URI getURI() {
			String base = System.getProperty(wikiBaseProperty, defaultWikiBase);
			if (!base.endsWith("/")) base += "/";
			return URI.create(base + page);
		}
	}

	/**
	 * Shows the page in the browser, or tells the user its address when there is no browser.
	 */
	public static void show(JWikiData data) {
		URI uri = data.getURI();
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(uri);
				return;
			}
		} catch (Exception e) {
			// falls through to the message
		}
		JOptionPane.showMessageDialog(data.getComponent(), "The help page is at\n" + uri, "Help", JOptionPane.INFORMATION_MESSAGE);
	}
}
