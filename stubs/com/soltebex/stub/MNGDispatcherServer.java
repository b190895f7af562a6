/*
 * Stand-in for the MNG dispatcher server, which gives SolteBex the placements config of an app
 * (GET <base URL>v1.2.4/<appId>, header android-id). This HTTP server on 127.0.0.1 answers every
 * GET with the config it was given and its Expires header, and keeps every request it received.
 * useAsDispatcher() points the SDK at it (system property soltebex.dispatcher.url).
 */
package com.soltebex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MNGDispatcherServer {

	/** One request as received: its path and its android-id header. */
	public static class Request {
		public final String path;
		public final String androidId;

		Request(String path, String androidId) {
			this.path = path;
			this.androidId = androidId;
		}

		public String toString() {
			return path + " android-id=" + androidId;
		}
	}

	private final HttpServer mServer;
	private final List<Request> mReceived = new CopyOnWriteArrayList<Request>();
	private volatile String mConfig;
	private volatile String mExpires;

	/** Starts on 127.0.0.1 at the given port (0: any free port). */
	public MNGDispatcherServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	private String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	/** Points the SolteBex SDK at this server. */
	public MNGDispatcherServer useAsDispatcher() {
		System.setProperty("soltebex.dispatcher.url", getBaseUrl());
		return this;
	}

	/** The config to serve, with its Expires header (an HTTP date, or null for none). Null config: 404. */
	public MNGDispatcherServer serve(String config, String expires) {
		mConfig = config;
		mExpires = expires;
		return this;
	}

	public List<Request> getReceived() {
		return mReceived;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		mReceived.add(new Request(exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("android-id")));
		String config = mConfig;
		byte[] body = (config != null ? config : "not found").getBytes(StandardCharsets.UTF_8);
		if (config != null && mExpires != null) {
			exchange.getResponseHeaders().set("Expires", mExpires);
		}
		exchange.sendResponseHeaders(config != null ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
