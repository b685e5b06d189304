/*
 * Runs the command-line entry class in a child JVM with the current java binary and class path,
 * each time in a new temporary home that is also the working folder, and checks its output and
 * exit status for the version, token, usage and licence options.
 */
package com.elbeno.xbrl.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.rs.lic.MacBasedComputerToken;

/** Runs the library's start, com.elbeno.xbrl.om.XBRL, as its users do: a process of its own. */
public class MainTest {

	private int exit;

	private String run(String... args) throws Exception {
		File home = Files.createTempDirectory("xbrlhome").toFile();
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dxbrl.rs.home=" + home, XBRL.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged so the returned text holds both streams.
		Process p = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			// All output is read before waiting, so the child never stalls on a full pipe.
			in.transferTo(out);
		}
		exit = p.waitFor();
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void versionPrintsTheVersionLines() throws Exception {
		String out = run("-version");
		assertEquals(0, exit);
		assertTrue(out, out.contains("XBRL API Version"));
	}

	@Test
	public void tokenIsOneThatVerifiesOnThisMachine() throws Exception {
		String out = run("-token");
		assertEquals(0, exit);
		Matcher m = Pattern.compile("computer token on this computer is: (\\S+)", Pattern.CASE_INSENSITIVE).matcher(out);
		assertTrue(out, m.find());
		// The printed token must pass verification on this same machine.
		assertTrue(MacBasedComputerToken.verifyLicenseToken(m.group(1)));
	}

	@Test
	public void noOptionPrintsUsageAndExitsMinusTwo() throws Exception {
		String out = run();
		// Exit status -2 reads as 254 on POSIX systems, which keep only the low eight bits.
		assertEquals(254, exit);
		assertTrue(out, out.startsWith("Usage: java com.elbeno.xbrl.om.XBRL"));
	}

	@Test
	public void licenseWithoutALicenceFileSaysSo() throws Exception {
		String out = run("-license");
		assertEquals(out, 0, exit);
		assertTrue(out, out.contains("No license file was found"));
	}
}
