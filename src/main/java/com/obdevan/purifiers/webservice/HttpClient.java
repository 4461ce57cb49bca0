/*
 * Each post builds a UTF-8 form body from the map, sends it to the URL after serverUrl has
 * rewritten its server part, and keeps the reply text in a Response that getJSONBody parses on
 * demand. A session id set beforehand goes along as a JSESSIONID cookie on every later post from
 * the same instance.
 */
package com.obdevan.purifiers.webservice;

import com.obdevan.purifiers.util.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form POSTs to the AirFilter server. The setting purifiers.server (a system property such as
 * http://127.0.0.1:9090) takes the place of the scheme, host and port of each URL.
 */
public class HttpClient {
	private String sessionId;
	private Response res = new Response(null);

	public static class Response {
		private final String body;

		Response(String body) {
			this.body = body;
		}

		public JSONObject getJSONBody() throws JSONException {
			if (body == null) {
				throw new JSONException("no body");
			}
			return new JSONObject(body);
		}
	}

	/** Posts the parameters as a UTF-8 form; a failed call leaves no body. */
	public void post(String url, Map<String, String> parameter) {
		// Resetting first means a failed post never leaves the previous reply readable;
		// getJSONBody then throws JSONException.
		res = new Response(null);
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> entry : parameter.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (sessionId != null) {
				connection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			// An error status makes getInputStream throw, and the catch below then leaves a reply
			// with no body.
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, n);
				}
				res = new Response(bytes.toString("UTF-8"));
			}
		} catch (Exception e) {
			MyLog.i("post " + url + " failed: " + e);
		}
	}

	static String serverUrl(String url) {
		String server = System.getProperty("purifiers.server");
		if (server == null || server.isEmpty()) {
			return url;
		}
		// Only the leading scheme, :// and host with any port, up to the first slash, are
		// replaced; a URL without that prefix comes back unchanged.
		return url.replaceFirst("^[a-zA-Z]+://[^/]+", server);
	}

	public Response getRes() {
		return res;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
