package com.obviro.core.message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Looks up messages by category and number in the message catalog, messages.properties beside
 * this class, whose keys read CATEGORY.NUMBER.
 */
public class OWMSGQuery {

	private static Logger log4j = Logger.getLogger(OWMSGQuery.class);

	private static Properties messages = null;

	/**
	 * @return the message, or text starting with "Message Not Found:" when the catalog lacks it
	 */
	public static synchronized String fetchMessage(String pCategory, long pNumber) {
		if (messages == null) {
			messages = new Properties();
			try (InputStream _catalog = OWMSGQuery.class.getResourceAsStream("messages.properties")) {
				messages.load(_catalog);
			} catch (IOException | NullPointerException _e) {
				log4j.error("Unable to read the message catalog", _e);
			}
		}
		String _message = messages.getProperty(pCategory + "." + pNumber);
		return _message != null ? _message : "Message Not Found: " + pCategory + " " + pNumber;
	}
}
