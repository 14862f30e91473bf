/*
 * Loads the bundle once, when the class initializes, for the default locale, and looks texts up by
 * key without ever throwing for a missing key.
 */
package ca.ralvivio.dossier.report;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts shown to the user, from ca/ralvivio/dossier/report/messages.properties.
 */
public class Messages {
	private static final String BUNDLE_NAME = "ca.ralvivio.dossier.report.messages";
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * The text of that key, or the key between '!' when the bundle lacks it.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key X shows as !X! on screen.
			return '!' + key + '!';
		}
	}
}
