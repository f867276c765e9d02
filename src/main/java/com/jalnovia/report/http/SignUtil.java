package com.jalnovia.report.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs requests: the "timestamp" header is the time in milliseconds, and "Authorization" the
 * SHA-256 (hex) of the parameters, the timestamp among them, sorted by name and joined as
 * "name=value&..." with the values as they are, before URL encoding.
 */
public class SignUtil {

	public static Map getTimeTreeMapFromHashMap(HttpParam param) {
		return new TreeMap<String, String>(param);
	}

	/**
	 * treeMap holds the parameters and "timestamp", sorted by name.
	 */
	public static Map timestampAndAuthorization(Map treeMap) {
		StringBuilder text = new StringBuilder();
		for (Object entry : treeMap.entrySet()) {
			Map.Entry pair = (Map.Entry) entry;
			text.append(text.length() == 0 ? "" : "&").append(pair.getKey()).append('=').append(pair.getValue() == null ? "" : pair.getValue());
		}
		Map<String, String> headers = new HashMap<>();
		headers.put("timestamp", String.valueOf(treeMap.get("timestamp")));
		headers.put("Authorization", sha256(text.toString()));
		return headers;
	}

	public static Map<String, String> getHeaderMap(Map params) {
		Map<String, String> sorted = new TreeMap<String, String>(params);
		sorted.put("timestamp", String.valueOf(System.currentTimeMillis()));
		return timestampAndAuthorization(sorted);
	}

	/**
	 * The URL with the parameters as its UTF-8 URL-encoded query.
	 */
	public static String getUrl(String url, Map params) {
		StringBuilder query = new StringBuilder();
		try {
			for (Object entry : params.entrySet()) {
				Map.Entry pair = (Map.Entry) entry;
				String value = pair.getValue() == null ? "" : String.valueOf(pair.getValue());
				query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(String.valueOf(pair.getKey()), "UTF-8"))
						.append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return url + query;
	}

	private static String sha256(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
