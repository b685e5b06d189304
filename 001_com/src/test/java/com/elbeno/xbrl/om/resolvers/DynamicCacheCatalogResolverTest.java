/*
 * Checks that taxonomy files downloaded over HTTP are written to the dynamic cache, and that a
 * later JVM reads them from there while the server is gone. The test serves the F0 files from a
 * local HttpServer and rewrites ok.xbrl so its schemaRef points there. It loads the instance with
 * the cache-enable and cache-path properties set, and waits until lab.xml shows up in the cache.
 * Once the server is stopped, it starts main() in a child JVM with xbrl.rs.catalog set to the
 * catalog folder and reads the single line the child prints. The child has to be a new process
 * because the catalog is read once, when the resolver starts.
 */
package com.elbeno.xbrl.om.resolvers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.rs.lic.TestLicence;
import com.sun.net.httpserver.HttpServer;

/**
 * Taxonomy files read from a web server (here on 127.0.0.1) are stored into the dynamic cache when the
 * container's dts-store-cache-enable/-path properties ask for it; a later process finds them in the
 * xbrl-dynamic folder of its catalog directory (read once when the resolver starts, hence a JVM of its own)
 * while the server is gone.
 */
public class DynamicCacheCatalogResolverTest {

	/**
	 * Fresh folder for each test, holding the catalog directory and the rewritten instance; JUnit
	 * deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21");
	}

	/** Child process: loads the instance given in args[0] and prints the outcome. */
	public static void main(String[] args) throws Exception {
		// The child JVM has its own static state, so it needs its own licence grant.
		TestLicence.grant("API", "XBRL21");
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		try {
			DTSContainer dts = DTSContainer.newEmptyContainer(props);
			// args[0] is the path of the rewritten instance in the temporary folder.
			dts.load(new File(args[0]).toURI());
			System.out.println(dts.getStatus() + " Total=" + (dts.getConcept(new QName("http://example.com/t", "Total")) != null)
					+ " report=" + dts.validate().isEmpty());
		} catch (DTSDiscoveryException e) {
			System.out.println(e.getMessage());
		}
		// Ends the child JVM straight away, so threads the container may have started cannot keep
		// it alive.
		System.exit(0);
	}

	/**
	 * Raw bytes of an F0 classpath resource; used both to answer HTTP requests and to read the
	 * template instance.
	 */
	static byte[] f0(String name) throws Exception {
		return Files.readAllBytes(new File(DynamicCacheCatalogResolverTest.class.getResource("/f0/" + name).toURI()).toPath());
	}

	@Test
	public void downloadedFilesAreServedFromTheCacheLater() throws Exception {
		// Port 0 makes the system pick a free port; the real port is read back from getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/t/", ex -> {
			try {
				// Drops the leading "/t/" (three characters), so /t/lab.xml serves the F0 resource
				// lab.xml.
				String name = ex.getRequestURI().getPath().substring(3);
				byte[] body = f0(name);
				ex.getResponseHeaders().add("Content-Type", "application/xml");
				// HEAD is answered with response length -1, meaning no body, so only the headers
				// are sent.
				boolean head = "HEAD".equals(ex.getRequestMethod());
				ex.sendResponseHeaders(200, head ? -1 : body.length);
				if (!head) {
					try (OutputStream os = ex.getResponseBody()) {
						os.write(body);
					}
				}
			} catch (Exception e) {
				// Any failure, such as an unknown file name, becomes a 404 without a body.
				ex.sendResponseHeaders(404, -1);
			}
			// Closing the exchange finishes the response in every case, both success and 404.
			ex.close();
		});
		server.start();
		// Base URL that changes with each run because of the random port; both the instance and
		// the expected cache path depend on it.
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/t/";
		File catalogDir = tmp.newFolder("catalog");
		File cacheDir = new File(catalogDir, "xbrl-dynamic");
		File instance = tmp.newFile("web.xbrl");
		// Only the schemaRef is rewritten, from the relative t.xsd to the server URL, so every
		// taxonomy file has to come over HTTP.
		Files.write(instance.toPath(), new String(f0("ok.xbrl"), StandardCharsets.UTF_8)
				.replace("xlink:href=\"t.xsd\"", "xlink:href=\"" + base + "t.xsd\"").getBytes(StandardCharsets.UTF_8));
		// Expected cache location: the URL's scheme and separator become "http___", followed by
		// host:port and the path, inside xbrl-dynamic.
		File cached = new File(cacheDir, "http___127.0.0.1:" + server.getAddress().getPort() + "/t/lab.xml");
		try {
			Properties props = new Properties();
			props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
			props.setProperty("http://www.reportingstandard.com/properties/dts-store-cache-enable", "true");
			props.setProperty("http://www.reportingstandard.com/properties/dts-store-cache-path", cacheDir.getPath());
			DTSContainer dts = DTSContainer.newEmptyContainer(props);
			dts.load(instance.toURI());
			assertEquals(DTSContainer.Status.LOADED, dts.getStatus());
			// Waits up to 100 rounds of 100 ms (10 seconds) until lab.xml exists and is not empty,
			// since the file may not be complete when load() returns.
			for (int i = 0; i < 100 && !(cached.exists() && cached.length() > 0); i++) {
				Thread.sleep(100);
			}
			// A short extra pause after the file appears, before the server is stopped.
			Thread.sleep(200);
		} finally {
			// The server is stopped even if loading fails, so the child JVM cannot reach it and
			// has to use the cache.
			server.stop(0);
		}
		assertTrue(cached.getPath(), cached.length() > 0);

		// The child runs with the same Java and class path, and its catalog folder is the parent
		// of xbrl-dynamic.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dxbrl.rs.catalog=" + catalogDir.getPath(),
				DynamicCacheCatalogResolverTest.class.getName(), instance.getPath());
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		// The output is read to its end first, and the wait is capped at 60 seconds.
		p.waitFor(60, TimeUnit.SECONDS);
		// The child loaded the taxonomy from the cache alone, found Total, and validated without
		// problems.
		assertEquals("LOADED Total=true report=true", out);
	}
}
