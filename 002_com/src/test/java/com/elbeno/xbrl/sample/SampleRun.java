package com.elbeno.xbrl.sample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.rs.lic.TestLicence;

/**
 * Test only: runs a sample's main as its users do, in a process of its own whose working folder is a temporary
 * folder, behind the licence check (the process puts the licensed state of the named features, then calls main).
 */
public final class SampleRun {

	/** Exit code of the last run */
	public int exit;
	/** Working folder of the runs */
	public final File dir;

	public SampleRun() throws IOException {
		dir = Files.createTempDirectory("sample").toFile();
	}

	/** Runs in the given working folder (for samples that read paths relative to it, e.g. ../x). */
	public SampleRun(File dir) {
		dir.mkdirs();
		this.dir = dir;
	}

	/** Copies test resources (paths under src/test/resources) into the working folder, keeping their names. */
	public SampleRun with(String resourceFolder, String... names) throws IOException {
		for (String n : names) {
			Path to = new File(dir, n).toPath();
			Files.createDirectories(to.getParent());
			try (InputStream in = SampleRun.class.getResourceAsStream("/" + resourceFolder + "/" + n)) {
				Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return this;
	}

	/** Copies one test resource into the working folder under another name. */
	public SampleRun copy(String resource, String name) throws IOException {
		Path to = new File(dir, name).toPath();
		Files.createDirectories(to.getParent());
		try (InputStream in = SampleRun.class.getResourceAsStream("/" + resource)) {
			Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
		}
		return this;
	}

	/** Writes the OASIS catalog of the user folder, mapping URIs that start with uriStart to the local folder. */
	public SampleRun catalog(String uriStart, File local) throws IOException {
		File catalog = new File(dir, ".xbrlhome/ReportingStandardXBRLTools/XBRLCatalog.xml");
		catalog.getParentFile().mkdirs();
		Files.write(catalog.toPath(), ("<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">"
				+ "<rewriteURI uriStartString=\"" + uriStart + "\" rewritePrefix=\"" + local.toURI() + "\"/></catalog>")
				.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return this;
	}

	/** Runs main of the class with the arguments; the licence grants the comma-separated features. Returns stdout+stderr. */
	public String run(String features, Class<?> main, String... args) throws Exception {
		File home = new File(dir, ".xbrlhome");
		home.mkdirs();
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dxbrl.rs.home=" + home, "-DSkipReadTaxonomyPackages=true",
				SampleRun.class.getName(), features, main.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			in.transferTo(out);
		}
		exit = p.waitFor();
		return out.toString(StandardCharsets.UTF_8);
	}

	public File file(String name) {
		return new File(dir, name);
	}

	/** In the sample's process: args = features, main class, the sample's arguments. */
	public static void main(String[] args) throws Throwable {
		TestLicence.grant(args[0].split(","));
		Method m = Class.forName(args[1]).getMethod("main", String[].class);
		try {
			m.invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
