package com.elbeno.xbrl.db;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.runner.JUnitCore;

/**
 * Test only: runs a JUnit class in a JVM of its own, with a new empty user folder (xbrl.rs.home) and temp folder,
 * as the program starts. Needed where the code under test keeps process-wide state (singletons opened on the user
 * folder at class load, the HSQLDB timer that AppDatabase.shutdown() stops).
 */
public final class FreshJvm {

	private FreshJvm() {
	}

	public static void run(Class<?> testClass) throws Exception {
		File home = Files.createTempDirectory("xbrlhome").toFile();
		File tmp = new File(home, "tmp");
		tmp.mkdirs();
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dxbrl.rs.home=" + home, "-Djava.io.tmpdir=" + tmp,
				JUnitCore.class.getName(), testClass.getName()));
		Process p = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			in.transferTo(out);
		}
		assertEquals(out.toString(StandardCharsets.UTF_8), 0, p.waitFor());
	}
}
