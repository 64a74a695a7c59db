/*
 * Checks a fixed list of URLs one after another with HEAD requests, each allowed ten seconds to
 * connect and ten to read; a subclass receives every failure through reportError.
 */
package org.jallerex.utils.html.crawler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that each link answers without an HTTP error; every failure goes to reportError.
 */
public abstract class LinkChecker {
	private String[] links;

	public LinkChecker(String[] links) {
		this.links = links;
	}

	public void doCheck() {
		for (String link : links) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
				connection.setRequestMethod("HEAD");
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				int code = connection.getResponseCode();
				// Codes of 400 and above count as failures; a refused connection or a timeout is
				// caught below instead, with the exception text as the message.
				if (code >= 400)
					reportError(link, code + " " + connection.getResponseMessage());
				connection.disconnect();
			} catch (IOException e) {
				reportError(link, e.toString());
			}
		}
	}

	public abstract void reportError(String link, String message);
}
