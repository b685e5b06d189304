/*
 * One zip, f0.zip, is built before any test with the F0 taxonomy and two instances under f0/.
 * Every test addresses entries as "jar:" + absolute path + "!" + entry. The tests check that
 * references inside an instance resolve to sibling entries, that a missing entry gives a fixed
 * message, and that a resolved stream releases the zip when closed. They also check that a zip
 * that fails to open shows an ExceptionDialog without leaving the resolver unusable.
 */
package com.elbeno.xbrl.om.resolvers;

import static com.elbeno.xbrl.gui.basic.SwingDriver.button;
import static com.elbeno.xbrl.gui.basic.SwingDriver.press;
import static com.elbeno.xbrl.gui.basic.SwingDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.rs.lic.TestLicence;

/**
 * A report and its taxonomy read straight out of a zip through "jar:" URIs
 * ("jar:/dir/package.zip!entry").
 */
public class ZipJarURIResolverTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set once by licensed before the tests run; all tests share it.
	 */
	static File zip;

	@BeforeClass
	public static void licensed() throws Exception {
		TestLicence.grant("API", "XBRL21");
		zip = new File(tmp.getRoot(), "f0.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String t : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml", "ok.xbrl", "bad.xbrl" }) {
				z.putNextEntry(new ZipEntry("f0/" + t));
				z.write(Files.readAllBytes(new File(ZipJarURIResolverTest.class.getResource("/f0/" + t).toURI()).toPath()));
			}
		}
	}

	static DTSContainer load(String entry) throws Exception {
		Properties props = new Properties();
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		// Note there is no slash after "!", e.g. jar:/tmp/x/f0.zip!f0/bad.xbrl.
		dts.load(new URI("jar:" + zip.getAbsolutePath() + "!" + entry));
		return dts;
	}

	@Test
	public void reportInsideZip() throws Exception {
		DTSContainer dts = load("f0/bad.xbrl");
		assertEquals(DTSContainer.Status.LOADED, dts.getStatus());
		// bad.xbrl's schema reference resolves against its own entry, giving the f0/t.xsd entry of
		// the same zip.
		assertEquals(new URI("jar:" + zip.getAbsolutePath() + "!f0/t.xsd"), dts.getTaxonomyURIs().next());
		XBRLValidationReport r = dts.validate();
		// bad.xbrl carries one inconsistency, and loading from the zip must not add exceptions.
		assertEquals(1, r.getInconsistenciesCount());
		assertEquals(0, r.getExceptionsCount());
	}

	@Test
	public void missingEntryIsReported() throws Exception {
		try {
			load("f0/none.xbrl");
			fail();
		} catch (DTSDiscoveryException e) {
			assertEquals("The document jar:" + zip.getAbsolutePath() + "!f0/none.xbrl does not exist or cannot be opened.",
					e.getMessage());
		}
	}

	/** Open handles of this process on the file (Linux). */
	static long handlesOn(File f) throws IOException {
		// Each entry of /proc/self/fd is a symlink to a file this process holds open; the count is
		// the links that point at f. This needs Linux, since Files.list throws where /proc is
		// absent.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(f.toPath());
				} catch (IOException e) {
					// Entries that vanish or cannot be read, such as the listing's own descriptor,
					// count as not pointing at f.
					return false;
				}
			}).count();
		}
	}

	@Test
	public void theZipIsReadThroughTheEntryAndClosedWithIt() throws Exception {
		Source s = new ZipJarURIResolver((URIResolver) null).resolve("jar:" + zip.getAbsolutePath() + "!f0/t.xsd", null);
		// Closing this stream must also close the zip, since handlesOn then expects no open
		// handle.
		try (InputStream in = ((StreamSource) s).getInputStream()) {
			assertEquals(new String(Files.readAllBytes(new File(ZipJarURIResolverTest.class.getResource("/f0/t.xsd").toURI()).toPath()), "UTF-8"),
					new String(in.readAllBytes(), "UTF-8"));
		}
		assertEquals(0, handlesOn(zip));
	}

	@Test
	public void aZipThatCannotBeOpenedDoesNotStopTheNextOne() throws Exception {
		ZipJarURIResolver r = new ZipJarURIResolver((URIResolver) null);
		// The initial text tells a thread that never finished apart from one that set null.
		AtomicReference<Object> missing = new AtomicReference<Object>("not resolved");
		// resolve runs on another thread because the dialog blocks its caller until OK is pressed.
		Thread caller = new Thread(() -> {
			try {
				missing.set(r.resolve("jar:" + new File(tmp.getRoot(), "none.zip").getAbsolutePath() + "!f0/t.xsd", null));
			} catch (Exception e) {
				missing.set(e);
			}
		});
		caller.start();
		// Waits for any ExceptionDialog and presses its OK button.
		press(button(waitFor(ExceptionDialog.class, d -> true), JButton.class, "OK"));
		caller.join(10000);
		// null means the failure was shown in the dialog and resolve returned no source instead of
		// throwing.
		assertNull(missing.get());

		// The same resolver instance must still open a good zip after the failure.
		Source s = r.resolve("jar:" + zip.getAbsolutePath() + "!f0/t.xsd", null);
		assertNotNull(s);
		((StreamSource) s).getInputStream().close();
	}
}
