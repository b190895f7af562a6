package com.norvinex.appbooster.jar.tools;

import com.norvinex.appbooster.jar.af_Config;
import com.norvinex.appbooster.jar.af_Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * HTTP calls of the library.
 * Both requests return the response body, or null when the call failed or the
 * server did not answer with a 2xx status.
 */
public final class af_Network {

	private static final String TAG = "af_Network";

	private static final int TIMEOUT_MS = 20000;

	private af_Network() {
	}

	/**
	 * GET the given URL.
	 * @param pUrl the URL to get.
	 * @return the response body or null.
	 */
	public static String getRequest(String pUrl) {
		return request(pUrl, null);
	}

	/**
	 * POST the given values, url-encoded, to the given URL.
	 * @param pUrl the URL to post to.
	 * @param pValues the form values.
	 * @return the response body or null.
	 */
	public static String postRequest(String pUrl, List<NameValuePair> pValues) {
		StringBuilder body = new StringBuilder();
		try {
			for (NameValuePair value : pValues) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(value.getName(), af_Config.DEFAULT_ENCODING)).append('=')
						.append(value.getValue() == null ? "" : URLEncoder.encode(value.getValue(), af_Config.DEFAULT_ENCODING));
			}
		} catch (IOException e) {
			af_Log.e(TAG, "Error: ", e);
			return null;
		}
		return request(pUrl, body.toString());
	}

	private static String request(String pUrl, String pBody) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(pUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (pBody != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + af_Config.DEFAULT_ENCODING);
				OutputStream os = connection.getOutputStream();
				os.write(pBody.getBytes(af_Config.DEFAULT_ENCODING));
				os.close();
			}
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				af_Log.w(TAG, "HTTP " + status + " from " + pUrl);
				return null;
			}
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			is.close();
			return bos.toString(af_Config.DEFAULT_ENCODING);
		} catch (IOException e) {
			af_Log.w(TAG, "request to " + pUrl + " failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
