package com.elbeno.xbrl.mapper.source;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of this package, read from the bundle messages.properties beside it. A missing key gives
 * !key! instead of an exception.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.elbeno.xbrl.mapper.source.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = loadBundle();

	private Messages() {
	}

	private static ResourceBundle loadBundle() {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME);
		} catch (MissingResourceException e) {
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
