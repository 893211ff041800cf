package com.brinemex.pdfone;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the messages shown to users, read from messages.properties
 */
public class PdfMessages {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.brinemex.pdfone.messages");

	/** The message for the key, or the key itself when there is none */
	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
