package com.elbeno.xbrl.uitools;

import com.elbeno.xbrl.util.RSStaticAndUser;

/**
 * GUI set-up shared by the desktop applications.
 */
public final class RSStaticGUITools {

	private RSStaticGUITools() {
	}

	/**
	 * Installs the look and feel (Nimbus when available, otherwise the system one) and its key
	 * bindings. Call it on the event dispatch thread before any window is made.
	 */
	public static void configureUI() {
		RSStaticAndUser.setupGUI();
	}
}
