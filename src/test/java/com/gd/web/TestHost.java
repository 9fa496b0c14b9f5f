/*
 * Starts the example host on the first request and fetches paths from it over plain HTTP,
 * returning raw bytes or UTF-8 text.
 */
package com.gd.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The example host, started once for the tests on a free port of 127.0.0.1.
 */
public class TestHost {

	static Server server;

	/**
	 * It is synchronized so that concurrent callers start only one server.
	 */
	public static synchronized byte[] get(String path) throws Exception {
		if (server == null) {
			server = Main.start(0);
		}
		// Main.start(0) asks for a free port, so the real port is read back from the first
		// connector.
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		} catch (IOException e) {
			// getInputStream throws on an error status, so the status code and path are added to
			// the exception; the error bodies that ListExportTest compares therefore arrive with a
			// success status.
			throw new IOException("HTTP " + c.getResponseCode() + " " + path, e);
		}
	}

	public static String getText(String path) throws Exception {
		return new String(get(path), "UTF-8");
	}
}
