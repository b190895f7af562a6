/*
 * Stand-in for the NorviNex servers (ad unit, images, events, installs callback,
 * missed opportunities, dictionary, notifications, device data). The SDK calls them
 * on fixed hosts; this one HTTP server on 127.0.0.1 is set as the JVM's HTTP proxy,
 * so it gets every such request with its absolute URL. For https it is the JVM's HTTPS
 * proxy too: a CONNECT is tunnelled to its own TLS server, whose certificate (made by
 * the JDK's keytool for the SDK's hosts) is the one the JVM's HTTPS connections trust.
 * It answers with what it was given for the request's path (404 otherwise) and keeps
 * every request it received.
 */
package com.norvinex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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

	/** The SDK's hosts, named in the stand-in's certificate. */
	private static final String HOSTS = "dns:*.vendor.example,dns:static-vendor.example,dns:*.adsdk.example";
	private static SSLContext sTls;

	private final HttpServer server;
	private final HttpsServer tlsServer;
	private final ServerSocket tunnels;
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private volatile boolean stopped;
	private final int port;
	private final Map<String, Answer> answers = new ConcurrentHashMap<String, Answer>();
	private final List<Request> received = new CopyOnWriteArrayList<Request>();

	/** Starts on 127.0.0.1 at the given port (0: any free port). */
	public NorviNexServer( int port ) throws IOException {
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/", this::handle );
		server.start();
		this.port = server.getAddress().getPort();
		tlsServer = HttpsServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		tlsServer.setHttpsConfigurator( new HttpsConfigurator( tls() ) );
		tlsServer.createContext( "/", this::handle );
		tlsServer.start();
		tunnels = new ServerSocket( 0, 50, InetAddress.getLoopbackAddress() );
		Thread accept = new Thread( this::acceptTunnels, "NorviNex stand-in tunnels" );
		accept.setDaemon( true );
		accept.start();
	}

	/** One key and certificate a JVM, made by keytool; the TLS server shows it and the JVM's HTTPS trusts it. */
	private static synchronized SSLContext tls() throws IOException {
		if( sTls == null ) {
			try {
				File store = new File( Files.createTempDirectory( "norvinex-standin" ).toFile(), "standin.p12" );
				Process keytool = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/keytool" ).getPath(),
						"-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
						"-dname", "CN=NorviNex stand-in", "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12",
						"-keystore", store.getPath(), "-storepass", "standin" ).redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.DISCARD ).start();
				if( keytool.waitFor() != 0 ) {
					throw new IOException( "keytool failed" );
				}
				KeyStore keys = KeyStore.getInstance( "PKCS12" );
				try( InputStream in = new FileInputStream( store ) ) {
					keys.load( in, "standin".toCharArray() );
				}
				KeyManagerFactory km = KeyManagerFactory.getInstance( "SunX509", "SunJSSE" );
				km.init( keys, "standin".toCharArray() );
				TrustManagerFactory tm = TrustManagerFactory.getInstance( "PKIX", "SunJSSE" );
				tm.init( keys );
				sTls = SSLContext.getInstance( "TLS", "SunJSSE" );
				sTls.init( km.getKeyManagers(), tm.getTrustManagers(), null );
			} catch( IOException e ) {
				throw e;
			} catch( Exception e ) {
				throw new IOException( e );
			}
		}
		return sTls;
	}

	/** Answers each CONNECT and tunnels it to the TLS server. */
	private void acceptTunnels() {
		while( !tunnels.isClosed() ) {
			Socket client;
			try {
				client = keep( tunnels.accept() );
			} catch( IOException e ) {
				return; // closed by stop()
			}
			try {
				InputStream in = client.getInputStream();
				String head = "";
				int c;
				while( !head.endsWith( "\r\n\r\n" ) && ( c = in.read() ) >= 0 ) {
					head += (char) c;
				}
				Socket upstream = keep( new Socket( InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort() ) );
				client.getOutputStream().write( "HTTP/1.1 200 Connection established\r\n\r\n".getBytes( StandardCharsets.US_ASCII ) );
				pipe( in, upstream );
				pipe( upstream.getInputStream(), client );
			} catch( IOException e ) {
				// stopped: the client is told at once
				try {
					client.close();
				} catch( IOException ignored ) {
				}
			}
		}
	}

	/** Keeps a tunnel's socket for stop() to close; one opened after stop() is closed at once. */
	private Socket keep( Socket socket ) throws IOException {
		open.add( socket );
		if( stopped ) {
			socket.close();
		}
		return socket;
	}

	private static void pipe( InputStream from, Socket to ) {
		Thread t = new Thread( () -> {
			try {
				from.transferTo( to.getOutputStream() );
				to.shutdownOutput();
			} catch( IOException e ) {
				// the other side closed
			}
		}, "NorviNex stand-in pipe" );
		t.setDaemon( true );
		t.start();
	}

	public int getPort() {
		return port;
	}

	/** Sends the JVM's HTTP and HTTPS requests here; 127.0.0.1 and localhost still go direct. */
	public NorviNexServer useAsProxy() {
		System.setProperty( "http.proxyHost", "127.0.0.1" );
		System.setProperty( "http.proxyPort", String.valueOf( getPort() ) );
		System.setProperty( "https.proxyHost", "127.0.0.1" );
		System.setProperty( "https.proxyPort", String.valueOf( tunnels.getLocalPort() ) );
		System.setProperty( "http.nonProxyHosts", "localhost|127.*|[::1]" );
		HttpsURLConnection.setDefaultSSLSocketFactory( sTls.getSocketFactory() );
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

	/** Stops, and ends the tunnels open now, so that no client waits on them. */
	public void stop() {
		stopped = true;
		server.stop( 0 );
		try {
			tunnels.close();
			for( Socket socket : open ) {
				socket.close();
			}
		} catch( IOException e ) {
			// already closed
		}
		tlsServer.stop( 0 );
		if( String.valueOf( port ).equals( System.getProperty( "http.proxyPort" ) ) ) {
			System.clearProperty( "http.proxyHost" );
			System.clearProperty( "http.proxyPort" );
			System.clearProperty( "https.proxyHost" );
			System.clearProperty( "https.proxyPort" );
		}
	}

	private void handle( HttpExchange ex ) throws IOException {
		byte[] in;
		try( InputStream is = ex.getRequestBody() ) {
			in = is.readAllBytes();
		}
		String url = ex.getRequestURI().toString();
		if( !url.startsWith( "http" ) ) {
			url = ( ex instanceof HttpsExchange ? "https://" : "http://" ) + ex.getRequestHeaders().getFirst( "Host" ) + url;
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
