/*
 * Stand-in for the NorviNex servers (ad unit, images, events, installs callback,
 * missed opportunities, dictionary, notifications, device data). The SDK calls them
 * on fixed hosts; this one HTTP server on 127.0.0.1 is set as the JVM's HTTP proxy,
 * so it gets every such request with its absolute URL. It answers with what it was
 * given for the request's path (404 otherwise) and keeps every request it received.
 */
package com.norvinex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NorviNexServer {

	/** One request as received: method, absolute URL, body. */
	public static class Request {
		public final String method;
		public final String url;
		public final String body;

		Request( String method, String url, String body ) {
			this.method = method;
			this.url = url;
			this.body = body;
		}

		public String toString() {
			return method + " " + url + ( body.length() > 0 ? " " + body : "" );
		}
	}

	private static class Answer {
		final int status;
		final byte[] body;

		Answer( int status, byte[] body ) {
			this.status = status;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final int port;
	private final Map<String, Answer> answers = new ConcurrentHashMap<String, Answer>();
	private final List<Request> received = new CopyOnWriteArrayList<Request>();

	/** Starts on 127.0.0.1 at the given port (0: any free port). */
	public NorviNexServer( int port ) throws IOException {
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/", this::handle );
		server.start();
		this.port = server.getAddress().getPort();
	}

	public int getPort() {
		return port;
	}

	/** Sends the JVM's HTTP requests here; 127.0.0.1 and localhost still go direct. */
	public NorviNexServer useAsProxy() {
		System.setProperty( "http.proxyHost", "127.0.0.1" );
		System.setProperty( "http.proxyPort", String.valueOf( getPort() ) );
		System.setProperty( "http.nonProxyHosts", "localhost|127.*|[::1]" );
		return this;
	}

	/** Answers requests whose path is the given one (any host). */
	public NorviNexServer answer( String path, int status, byte[] body ) {
		answers.put( path, new Answer( status, body ) );
		return this;
	}

	public NorviNexServer answer( String path, String body ) {
		return answer( path, 200, body.getBytes( StandardCharsets.UTF_8 ) );
	}

	/** Every request received so far. */
	public List<Request> received() {
		return new ArrayList<Request>( received );
	}

	/** The requests received whose URL contains the given text. */
	public List<Request> received( String urlPart ) {
		List<Request> found = new ArrayList<Request>();
		for( Request r : received ) {
			if( r.url.contains( urlPart ) ) {
				found.add( r );
			}
		}
		return found;
	}

	public void stop() {
		server.stop( 0 );
		if( String.valueOf( port ).equals( System.getProperty( "http.proxyPort" ) ) ) {
			System.clearProperty( "http.proxyHost" );
			System.clearProperty( "http.proxyPort" );
		}
	}

	private void handle( HttpExchange ex ) throws IOException {
		byte[] in;
		try( InputStream is = ex.getRequestBody() ) {
			in = is.readAllBytes();
		}
		String url = ex.getRequestURI().toString();
		if( !url.startsWith( "http" ) ) {
			url = "http://" + ex.getRequestHeaders().getFirst( "Host" ) + url;
		}
		received.add( new Request( ex.getRequestMethod(), url, new String( in, StandardCharsets.UTF_8 ) ) );

		Answer a = answers.get( ex.getRequestURI().getPath() );
		if( a == null ) {
			a = new Answer( 404, new byte[0] );
		}
		ex.sendResponseHeaders( a.status, a.body.length == 0 ? -1 : a.body.length );
		try( OutputStream os = ex.getResponseBody() ) {
			os.write( a.body );
		}
	}
}
