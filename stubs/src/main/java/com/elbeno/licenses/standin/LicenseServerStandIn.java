/*
 * STAND-IN for the vendor's licence server, an outside service that cannot be had here. It serves,
 * on this machine only (loopback):
 *  - the reseller SOAP service (WebServiceResellerStandIn) at SERVICE_PATH, the address written in
 *    the bundled wsdl/webservicereseller.wsdl of 001_com, which com.elbeno.licenses.WebServiceResellerService
 *    loads (RenewLicense, InstallLicense, LicenseVerifier's revocation check);
 *  - the licence request form target at REQUEST_PATH (RequestLicenseDialogStep2A posts its form there
 *    when started with -Dcom.rs.lic.requestURL=http://127.0.0.1:18765/WebServiceCreateLicense).
 * Every answer is a refusal: no licence text is ever issued, nothing is signed.
 *
 * Start: java com.elbeno.licenses.standin.LicenseServerStandIn [port]   (default 18765, or
 * -Dlicenseserver.port=N). The bundled WSDL names port 18765; stop with Ctrl-C.
 */
package com.elbeno.licenses.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.ws.Endpoint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LicenseServerStandIn {

	public static final int DEFAULT_PORT = 18765;

	public static final String SERVICE_PATH = "/services/WebServiceResellerService.WebServiceResellerServiceHttpSoap11Endpoint";

	public static final String REQUEST_PATH = "/WebServiceCreateLicense";

	/** The answer to a licence request: an XHTML page without DOCTYPE (the client refuses one). */
	static final String REQUEST_REFUSED_PAGE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
			+ "<head><title>Licence request refused</title></head>\n"
			+ "<body>\n"
			+ "<h1>Licence request refused</h1>\n"
			+ "<p>Your licence request was not registered: this licence server is a stand-in and issues no licences.</p>\n"
			+ "</body>\n"
			+ "</html>\n";

	private final HttpServer server;

	private final Endpoint endpoint;

	private LicenseServerStandIn(HttpServer server, Endpoint endpoint) {
		this.server = server;
		this.endpoint = endpoint;
	}

	/**
	 * Starts the stand-in on the loopback address. Port 0 takes a free port (see getPort()).
	 */
	public static LicenseServerStandIn start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(REQUEST_PATH, new RequestRefusedHandler());
		Endpoint endpoint = Endpoint.create(new WebServiceResellerStandIn());
		endpoint.publish(server.createContext(SERVICE_PATH));
		server.start();
		return new LicenseServerStandIn(server, endpoint);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getServiceAddress() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort() + SERVICE_PATH;
	}

	public String getRequestAddress() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort() + REQUEST_PATH;
	}

	public void stop() {
		endpoint.stop();
		server.stop(0);
	}

	/**
	 * Answers any method (the client first probes the address for redirects, then posts the form)
	 * with the refusal page. The posted form is read and dropped.
	 */
	static class RequestRefusedHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try (InputStream in = exchange.getRequestBody()) {
				byte[] buf = new byte[4096];
				while (in.read(buf) >= 0) {
					// drop the request
				}
			}
			byte[] page = REQUEST_REFUSED_PAGE.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/xhtml+xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("licenseserver.port", DEFAULT_PORT);
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		}
		final LicenseServerStandIn standIn = start(port);
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
		System.out.println("Licence server stand-in (always refuses) listening on loopback:");
		System.out.println("  reseller service: " + standIn.getServiceAddress() + " (WSDL: ?wsdl)");
		System.out.println("  licence requests: " + standIn.getRequestAddress());
	}
}
