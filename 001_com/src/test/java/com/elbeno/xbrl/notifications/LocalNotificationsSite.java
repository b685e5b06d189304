package com.elbeno.xbrl.notifications;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

/**
 * Test only: the notices web site on loopback. It is made the process's HTTP proxy, so the feeds the notification
 * server reads from its fixed addresses come from here and nothing goes to the network. It serves the feed at
 * http://www.notices.example/notifications/notifications.xml and answers 404 for everything else.
 */
public final class LocalNotificationsSite {

	public static final String FEED = "http://www.notices.example/notifications/notifications.xml";

	private final HttpServer server;

	private final AtomicInteger requests = new AtomicInteger();

	private LocalNotificationsSite(final String feedResource) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			String asked = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
			byte[] body = null;
			if (FEED.equals(asked) || FEED.equals(exchange.getRequestURI().toString())) {
				try (InputStream in = LocalNotificationsSite.class.getResourceAsStream(feedResource)) {
					body = in.readAllBytes();
				}
			}
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "application/atom+xml");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	/** Starts the site and makes it the HTTP proxy of this process. */
	public static LocalNotificationsSite start(String feedResource) throws IOException {
		LocalNotificationsSite site = new LocalNotificationsSite(feedResource);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(site.server.getAddress().getPort()));
		return site;
	}

	public int requests() {
		return requests.get();
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
