// Stand-in for the fxlib HTTP helper, which can't be had here: a small HTTP client.
package com.fxlib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FJHttp {

	/** "post" sends params as the body, else they go on the URL; returns the answer's body. */
	public static String request(String url, String params, String method)
			throws IOException {
		boolean post = "post".equalsIgnoreCase(method);
		if (!post && params != null) {
			url += (url.contains("?") ? "&" : "?") + params;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setRequestMethod(post ? "POST" : "GET");
		if (post && params != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(params.getBytes("UTF-8"));
			}
		}
		if (conn.getResponseCode() >= 400) {
			throw new IOException(url + ": HTTP " + conn.getResponseCode());
		}
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
