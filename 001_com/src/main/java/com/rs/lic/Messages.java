/*
 * Resolves the texts of this package by key from one resource bundle, loaded once when the class
 * is initialized. Lookups never throw for a missing bundle or key.
 */
package com.rs.lic;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.rs.lic.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = loadBundle();

	private Messages() {
	}

	private static ResourceBundle loadBundle() {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME);
		} catch (MissingResourceException e) {
			// With no bundle, each lookup returns the key between exclamation marks, e.g. "!x!"
			// for key x.
			return null;
		}
	}

	public static String getString(String key) {
		try {
			if (RESOURCE_BUNDLE == null) {
				return '!' + key + '!';
			}
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
