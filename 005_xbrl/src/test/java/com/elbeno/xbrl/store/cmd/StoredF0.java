package com.elbeno.xbrl.store.cmd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.hibernate.Session;

import com.elbeno.xbrl.manage.RegisterExtraClasses;
import com.elbeno.xbrl.store.StorageService;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.rs.lic.TestLicence;

/**
 * Test support: a PostgreSQL database on 127.0.0.1 (database xbrl, or -Dxbrl.test.db) emptied once per run, the
 * settings file under a temporary -Dxbrl.rs.home, and the F0 instance with its taxonomy stored once through
 * StoreXBRL's main. Fails at once with a readable message when the server is not there.
 */
public final class StoredF0 {
	public static final String DB = System.getProperty("xbrl.test.db", "xbrl");
	public static final String URL = "jdbc:postgresql://127.0.0.1:5432/" + DB + "?connectTimeout=5&socketTimeout=120";
	private static File home;
	private static File data;
	private static boolean stored;

	private StoredF0() {
	}

	/** Empty database, settings file and licence; no data stored. */
	public static synchronized File prepare() throws Exception {
		TestLicence.grant("API", "XBRL21", "XDT");
		// The exit trap (a security manager) would make log4j2's JMX registration fail noisily.
		System.setProperty("log4j2.disable.jmx", "true");
		if (home != null) {
			return home;
		}
		DriverManager.setLoginTimeout(5);
		try (Connection c = DriverManager.getConnection(URL, "xbrl", "xbrl"); Statement s = c.createStatement()) {
			s.execute("drop schema public cascade");
			s.execute("create schema public");
		} catch (SQLException e) {
			throw new AssertionError("PostgreSQL is not reachable at " + URL + " as user xbrl/xbrl (start it and create "
					+ "role and database xbrl, see .ci/run): " + e.getMessage(), e);
		}
		home = Files.createTempDirectory("xbrlrs").toFile();
		File dir = new File(home, RSStaticAndUser.RSHomeDir);
		dir.mkdirs();
		Properties p = new Properties();
		try (InputStream in = StorageService.class.getResourceAsStream("/XBRLRepository.properties")) {
			p.load(in);
		}
		p.setProperty("hibernate.connection.url", URL);
		try (OutputStream out = new FileOutputStream(new File(dir, "XBRLRepository.properties"))) {
			p.store(out, null);
		}
		System.setProperty("xbrl.rs.home", home.getPath());
		// Documents stored under official http URLs are re-read by some fix tools: keep that on loopback.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		return home;
	}

	/** The folder with the F0 files as stored (file: URIs in the database). */
	public static synchronized File store() throws Exception {
		prepare();
		if (!stored) {
			data = copyF0(Files.createTempDirectory("f0db").toFile());
			int rc = exitCode(() -> StoreXBRL.main(new String[] { new File(data, "ok.xbrl").getPath() }));
			if (rc != Integer.MIN_VALUE) {
				throw new AssertionError("StoreXBRL exited with " + rc);
			}
			stored = true;
		}
		return data;
	}

	public static File copyF0(File dir) throws Exception {
		dir.mkdirs();
		for (String n : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml", "ok.xbrl" }) {
			try (InputStream in = StoredF0.class.getResourceAsStream("/f0/" + n)) {
				Files.copy(in, new File(dir, n).toPath());
			}
		}
		return dir;
	}

	public static Session openSession(RegisterExtraClasses... extra) {
		Properties p = new Properties();
		p.setProperty("hibernate.hbm2ddl.auto", "update");
		return new StorageService(extra, p, false).getDbUtil().getSessionFactory(extra).openSession();
	}

	/** The status of the last System.exit a program asked for since the trap was set, or Integer.MIN_VALUE. */
	public static volatile int lastExit = Integer.MIN_VALUE;

	/** From now on System.exit only records its status and throws (the windows call it on their event thread). */
	@SuppressWarnings("removal")
	public static synchronized void trapExits() {
		if (!(System.getSecurityManager() instanceof ExitTrap)) {
			System.setSecurityManager(new ExitTrap());
		}
	}

	/** Lets System.exit end the process again. */
	@SuppressWarnings("removal")
	public static synchronized void releaseExits() {
		if (System.getSecurityManager() instanceof ExitTrap) {
			System.setSecurityManager(null);
		}
	}

	/** Runs a tool's main; returns its System.exit code, or Integer.MIN_VALUE when it returned. */
	@SuppressWarnings("removal")
	public static int exitCode(Runnable main) {
		boolean trapped = System.getSecurityManager() instanceof ExitTrap;
		trapExits();
		try {
			main.run();
			return Integer.MIN_VALUE;
		} catch (Exit e) {
			return e.status;
		} finally {
			if (!trapped) {
				releaseExits();
			}
		}
	}

	@SuppressWarnings("removal")
	static final class ExitTrap extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			lastExit = status;
			throw new Exit(status);
		}
	}

	/** Runs a tool's main and returns what it printed on System.out. */
	public static String output(Runnable main, int[] rc) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			rc[0] = exitCode(main);
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	static final class Exit extends SecurityException {
		private static final long serialVersionUID = 1L;
		final int status;

		Exit(int status) {
			super("System.exit(" + status + ")");
			this.status = status;
		}
	}
}
