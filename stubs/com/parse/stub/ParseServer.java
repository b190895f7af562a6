/*
 * Stand-in for the Parse server the app's Parse SDK talks to (its REST API under /parse/):
 * the installation objects (POST/PUT /classes/_Installation, with their channels and the
 * AddUnique/Remove operations the SDK sends on them) and the analytics events (POST /events/<name>).
 * HTTP on 127.0.0.1; it keeps every installation and event it receives, and answers the next
 * installation save with a Parse error when told to.
 */
package com.parse.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParseServer {

	// The date format of Parse's REST API, in UTC
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	private final HttpServer mServer;
	private final Map<String, JSONObject> mInstallations = new ConcurrentHashMap<String, JSONObject>();
	private final List<JSONObject> mEvents = new CopyOnWriteArrayList<JSONObject>();
	private volatile JSONObject mNextError;
	private int mNextId = 1;

	/** Starts on 127.0.0.1 at the given port (0: any free port). */
	public ParseServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/parse/", this::handle);
		mServer.start();
	}

	/** The server URL to give Parse.Configuration. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/parse/";
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The channels of the installation with this installationId, empty when it has none. */
	public List<String> getChannels(String installationId) throws JSONException {
		List<String> channels = new ArrayList<String>();
		for (JSONObject installation : mInstallations.values()) {
			JSONArray array = installation.optJSONArray("channels");
			if (array != null && installationId.equals(installation.optString("installationId"))) {
				for (int i = 0; i < array.length(); i++) {
					channels.add(array.getString(i));
				}
			}
		}
		return channels;
	}

	/** The events received: {"name": ..., "dimensions": {...}}. */
	public List<JSONObject> getEvents() {
		return mEvents;
	}

	/** Answers the next save of an installation with this Parse error (HTTP 400). */
	public void failNextSave(int code, String error) throws JSONException {
		mNextError = new JSONObject().put("code", code).put("error", error);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/parse/".length());
		String method = exchange.getRequestMethod();
		int status = 200;
		JSONObject answer;
		try {
			JSONObject body = readBody(exchange.getRequestBody());
			JSONObject error = path.startsWith("classes/_Installation") ? mNextError : null;
			if (error != null) {
				mNextError = null;
				status = 400;
				answer = error;
			} else if (path.equals("classes/_Installation") && method.equals("POST")) {
				status = 201;
				answer = saveInstallation(null, body);
			} else if (path.startsWith("classes/_Installation/") && method.equals("PUT")) {
				answer = saveInstallation(path.substring("classes/_Installation/".length()), body);
			} else if (path.startsWith("events/") && method.equals("POST")) {
				mEvents.add(new JSONObject().put("name", path.substring("events/".length()))
						.put("dimensions", body.optJSONObject("dimensions")));
				answer = new JSONObject();
			} else {
				status = 404;
				answer = new JSONObject().put("code", 101).put("error", "not found: " + method + " " + path);
			}
		} catch (JSONException e) {
			status = 400;
			answer = new JSONObject();
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	// Applies the fields and operations to the installation (a new one when objectId is null)
	private synchronized JSONObject saveInstallation(String objectId, JSONObject body) throws JSONException {
		String now = DATE_FORMAT.format(Instant.now());
		JSONObject answer = new JSONObject().put("updatedAt", now);
		if (objectId == null) {
			objectId = "inst" + (mNextId++);
			mInstallations.put(objectId, new JSONObject());
			answer.put("objectId", objectId).put("createdAt", now);
		}
		JSONObject installation = mInstallations.get(objectId);
		if (installation == null) {
			throw new JSONException("no installation " + objectId);
		}
		JSONArray keys = body.names();
		for (int i = 0; keys != null && i < keys.length(); i++) {
			String key = keys.getString(i);
			Object value = body.get(key);
			if (value instanceof JSONObject && ((JSONObject) value).has("__op")) {
				applyOperation(installation, key, (JSONObject) value);
			} else {
				installation.put(key, value);
			}
		}
		return answer;
	}

	// The operations the SDK sends on the channels: AddUnique and Remove
	private static void applyOperation(JSONObject object, String key, JSONObject operation) throws JSONException {
		String op = operation.getString("__op");
		JSONArray current = object.optJSONArray(key);
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; current != null && i < current.length(); i++) {
			values.add(current.get(i));
		}
		JSONArray objects = operation.getJSONArray("objects");
		for (int i = 0; i < objects.length(); i++) {
			Object value = objects.get(i);
			if (op.equals("Remove")) {
				values.remove(value);
			} else if (!values.contains(value)) {
				values.add(value);
			}
		}
		object.put(key, new JSONArray(values));
	}

	private static JSONObject readBody(InputStream in) throws IOException, JSONException {
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return body.length() > 0 ? new JSONObject(body) : new JSONObject();
	}
}
