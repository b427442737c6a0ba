package com.ibm.oti.util;

import java.util.ResourceBundle;

/**
 * Gives the class library's messages from its catalog, ExternalMessages.properties.
 */
public class Msg {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.oti.util.ExternalMessages"); //$NON-NLS-1$

	/**
	 * @return the message that the catalog holds under key
	 */
	public static String getString(String key) {
		// An unknown key throws MissingResourceException.
		return bundle.getString(key);
	}
}
