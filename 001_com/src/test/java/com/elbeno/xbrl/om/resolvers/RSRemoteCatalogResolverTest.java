/*
 * Runs the remote static catalog end to end in two child JVMs. The test writes the user-folder
 * settings and catalog, serves a zip from an HttpServer on a free port, and moves the fixture
 * instance's schema reference below the entry's uriStartString. It then starts main in a child
 * with a chosen answer and compares the child's stdout. The second child runs after the server is
 * stopped, so it can only load through the zip the first child installed.
 */
package com.elbeno.xbrl.om.resolvers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elbeno.xbrl.gui.interfaces.InstallCallBack;
import com.elbeno.xbrl.gui.interfaces.RSRemoteCatalogGUI;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.util.VersionWithDots;
import com.rs.lic.TestLicence;
import com.sun.net.httpserver.HttpServer;

/**
 * The remote static catalog. Its settings (StaticCatalog.properties in the user folder: requests on, no
 * synchronisation with the vendor's catalog) and its local copy XBRLStaticCatalog2.xml point at a web server
 * on 127.0.0.1 that holds one zipped taxonomy. A URL below the entry's uriStartString makes the resolver ask
 * the user (a scripted RSRemoteCatalogGUI here), download the zip and install it into the zip catalog; a later
 * process loads from the installed zip without asking. The user folder is read once per process, so each run
 * is a JVM of its own.
 */
public class RSRemoteCatalogResolverTest {

	/**
	 * A fresh folder for each test, so each run starts from an empty home.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void licensed() {
		// The child JVM starts without these licences, which is why main grants them again.
		TestLicence.grant("API", "XBRL21");
	}

	/** Scripted user: answers every question with the given result and records the questions. */
	static class User implements RSRemoteCatalogGUI, InstallCallBack {
		final Result answer;
		/**
		 * Questions in the order they were asked. main prints the list's toString, and the test
		 * compares that text verbatim, so the format of these strings is part of the expected
		 * output.
		 */
		final List<String> asked = new ArrayList<>();

		User(Result answer) {
			this.answer = answer;
		}

		public Result tellUserToUpgrade(RSRemoteCatalogResolver.StaticCatalogEntry entry) {
			asked.add("upgrade " + entry.getName());
			// An upgrade prompt returns ABORT and shows up in asked, which would break the exact
			// match.
			return Result.ABORT;
		}

		public Result askUserToDownloadPackage(RSRemoteCatalogResolver.StaticCatalogEntry pkg, URI catalogURI, boolean more) {
			asked.add("download " + pkg.getName() + " for " + catalogURI);
			// The first child answers OK_INSTALL here. The second expects an empty list, so this
			// method must not be reached there.
			return answer;
		}

		public Result requestRSTocreatePackage(URI uri) {
			asked.add("request " + uri);
			return Result.OK_IGNORE_NEXT_THIS_SESSION;
		}

		public InstallCallBack createInstallWindow() {
			// Returns itself so that install errors land in the same recorder and show up in the
			// compared output.
			return this;
		}

		public void removeInstallWindow() {
		}

		public void congifureGUI(RSRemoteCatalogResolver.StaticCatalogEntry catalog) {
		}

		public void setProgress(int progressInPercent) {
		}

		public void setError(Throwable error) {
			asked.add("error " + error);
		}

		public void close() {
		}
	}

	/** Child process: args = instance file, answer of the user. */
	public static void main(String[] args) throws Exception {
		TestLicence.grant("API", "XBRL21");
		// args[1] must name a RSRemoteCatalogGUI.Result constant, or valueOf throws
		// IllegalArgumentException.
		User user = new User(RSRemoteCatalogGUI.Result.valueOf(args[1]));
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		// put rather than setProperty, because the value is a factory object and not a string.
		props.put("http://www.reportingstandard.com/properties/dts-resolver", new RSRemoteCatalogResolverFactory(user));
		String result;
		try {
			DTSContainer dts = DTSContainer.newEmptyContainer(props);
			dts.load(new File(args[0]).toURI());
			result = dts.getStatus() + " Total=" + (dts.getConcept(new QName("http://example.com/t", "Total")) != null);
		} catch (DTSDiscoveryException e) {
			// A discovery failure is printed as the result, so the parent sees its message in the
			// compared text.
			result = e.getMessage();
		}
		System.out.println(user.asked);
		System.out.println(result);
		// Ends the child even if other threads remain, so the parent's read of stdout reaches end
		// of stream.
		System.exit(0);
	}

	static byte[] resource(String path) throws Exception {
		return Files.readAllBytes(new File(RSRemoteCatalogResolverTest.class.getResource(path).toURI()).toPath());
	}

	String child(File home, File instance, String answer) throws Exception {
		// Uses the same java and class path as the parent. xbrl.rs.home gives the child the
		// temporary home, and the test expects its user folder to be
		// home/ReportingStandardXBRLTools.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dxbrl.rs.home=" + home.getPath(),
				RSRemoteCatalogResolverTest.class.getName(), instance.getPath(), answer);
		// stderr goes to the parent's console, so only stdout is compared.
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process p = pb.start();
		// All of stdout is read before waiting, so the child cannot block on a full pipe. trim
		// drops the last newline, leaving "questions\nresult".
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		p.waitFor(60, TimeUnit.SECONDS);
		return out;
	}

	@Test
	public void taxonomyDownloadedOnDemandAndInstalled() throws Exception {
		ByteArrayZip zip = new ByteArrayZip();
		// Port 0 picks a free port, which zipUrl then carries.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/catalog/rc.zip", ex -> {
			ex.sendResponseHeaders(200, zip.bytes.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(zip.bytes);
			}
			ex.close();
		});
		server.start();
		File home = tmp.newFolder("home");
		File user = new File(home, "ReportingStandardXBRLTools");
		user.mkdirs();
		Properties settings = new Properties();
		settings.setProperty(RSRemoteCatalogResolver.IGNOREALLREQUESTS, "false");
		settings.setProperty(RSRemoteCatalogResolver.SYNCHRONIZEREMOTECATALOG, "false");
		settings.setProperty("http://www.reportingstandard.com/StaticCatalog/OEM", "RS");
		try (FileOutputStream os = new FileOutputStream(new File(user, "StaticCatalog.properties"))) {
			settings.store(os, null);
		}
		String zipUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/catalog/rc.zip";
		// The entry's file attribute is the local server URL, and its uriStartString is the prefix
		// the instance's schema reference is moved under.
		Files.write(new File(user, "XBRLStaticCatalog2.xml").toPath(),
				("<sc:Catalog xmlns:sc=\"http://www.reportingstandard.com/2013/StaticCatalog\">"
						+ "<sc:TaxonomyPackage id=\"rc-test\" name=\"Remote test taxonomy\" version=\"1\""
						+ " uriStartString=\"http://127.0.0.1:9/rc/\" path=\"tax\" file=\"" + zipUrl + "\"/></sc:Catalog>")
								.getBytes(StandardCharsets.UTF_8));
		File instance = tmp.newFile("rc.xbrl");
		Files.write(instance.toPath(), new String(resource("/resolvers/remote.xbrl"), StandardCharsets.UTF_8)
				.replace("http://127.0.0.1:9/t/t.xsd", "http://127.0.0.1:9/rc/t.xsd").getBytes(StandardCharsets.UTF_8));
		String first;
		try {
			first = child(home, instance, "OK_INSTALL");
		} finally {
			// Stopped even if the child fails, and always before the second child starts.
			server.stop(0);
		}
		assertEquals("[download Remote test taxonomy for http://127.0.0.1:9/rc/t.xsd]\nLOADED Total=true", first);
		assertTrue(new File(user, "taxonomy-packages/rc.zip").isFile());
		String catalog = new String(Files.readAllBytes(new File(user, "RSZIPCatalog.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(catalog, catalog.contains("rc.zip"));
		// the next process finds the installed zip through the zip catalog: nobody is asked, the server is gone
		assertEquals("[]\nLOADED Total=true", child(home, instance, "ABORT"));
	}

	@Test
	public void versionsBuiltFromNumbersKeepEveryPart() {
		VersionWithDots v = new VersionWithDots(1, 2, 3, 4);
		assertEquals("1.2.3.4", v.toString());
		assertEquals(new VersionWithDots("1.2.3.4"), v);
		assertTrue(v.compareTo(new VersionWithDots(1, 2, 3, 5)) < 0);
		assertEquals("7", new VersionWithDots(7).toString());
	}

	/** rc.zip: tax/xbrlCacheInfo.properties (id rc-test, uriStartString http://127.0.0.1:9/rc/) and the F0 taxonomy. */
	static class ByteArrayZip {
		final byte[] bytes;

		ByteArrayZip() throws Exception {
			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(b)) {
				z.putNextEntry(new ZipEntry("tax/xbrlCacheInfo.properties"));
				// The id and uriStartString match the catalog entry, so the installed zip answers
				// the same URLs.
				z.write("uriStartString=http://127.0.0.1:9/rc/\nid=rc-test\nversion=1\n".getBytes(StandardCharsets.ISO_8859_1));
				for (String t : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml" }) {
					z.putNextEntry(new ZipEntry("tax/" + t));
					z.write(resource("/f0/" + t));
				}
			}
			// Taken after the ZipOutputStream is closed, since closing writes the zip's central
			// directory.
			bytes = b.toByteArray();
		}
	}
}
