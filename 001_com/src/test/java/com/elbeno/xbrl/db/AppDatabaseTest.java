/*
 * Checks the local database layer end to end: a one-table Database subclass is created and filled,
 * reopened at the same version, reopened at a new version that cannot migrate, and finally shut
 * down so its script file can be read. The steps run as ordered tests inside a separate JVM with
 * an empty user folder, so the files they check start absent and each step sees the state the one
 * before it left.
 */
package com.elbeno.xbrl.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.elbeno.xbrl.util.RSStaticAndUser;

/** The local application databases: HSQLDB files in the user folder, created, versioned and shut down. */
public class AppDatabaseTest {

	@Test
	public void databasesInTheUserFolder() throws Exception {
		// FreshJvm.run starts a child java process that runs InUserFolder through JUnitCore. It
		// fails this test with the child's combined output unless the child exits with 0.
		FreshJvm.run(InUserFolder.class);
	}

	/** A one-table database as the program's own (NotificationsDatabase, OnAPIStartDatabase) are written. */
	static class Notes extends Database {

		Notes(int version) {
			super("TestNotes", version);
		}

		@Override
		public String getCreateString() {
			return "CREATE TABLE NOTE (ID INT PRIMARY KEY, TEXT VARCHAR(100));";
		}

		@Override
		public String getCheckStatement() {
			// 1=3 is never true, so the statement changes no row, yet it still fails if table NOTE
			// or column TEXT is missing.
			return "UPDATE NOTE SET TEXT = TEXT WHERE 1=3";
		}

		@Override
		protected boolean migrate(int fromVersion, int toVersion, Connection connection) {
			// Returning false reports that no migration exists; test b relies on this to see
			// version 2 start with an empty table.
			return false;
		}

		void add(final int id, final String text) {
			withConnection(new SQLCodeVoid() {
				@Override
				protected void sqlv(Connection connection) throws SQLException {
					try (PreparedStatement ps = connection.prepareStatement("INSERT INTO NOTE (ID, TEXT) VALUES (?, ?)")) {
						ps.setInt(1, id);
						ps.setString(2, text);
						ps.executeUpdate();
					}
				}
			});
		}

		List<String> texts() {
			// Rows come back sorted by ID, not by insertion order. onSqlException makes a failed
			// query yield null, which none of the assertions here accepts.
			return withConnection(new ISQLCode<List<String>>() {
				@Override
				public List<String> sql(Connection connection) throws SQLException {
					List<String> texts = new ArrayList<>();
					try (PreparedStatement ps = connection.prepareStatement("SELECT TEXT FROM NOTE ORDER BY ID");
							ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							texts.add(rs.getString(1));
						}
					}
					return texts;
				}

				@Override
				public List<String> onSqlException() {
					return null;
				}
			});
		}
	}

	/**
	 * NAME_ASCENDING makes a_, b_ and c_ run in that order; each step reads what the step before
	 * left in the shared database files.
	 */
	@FixMethodOrder(MethodSorters.NAME_ASCENDING)
	public static class InUserFolder {

		private static File file(String suffix) {
			return new File(RSStaticAndUser.getUserPropertiesFileName("TestNotes" + suffix));
		}

		@Test
		public void a_rowsAreKeptWhileTheVersionIsTheSame() {
			Notes notes = new Notes(1);
			notes.add(2, "second");
			notes.add(1, "first");
			assertEquals(Arrays.asList("first", "second"), notes.texts());
			// A second instance at the same version must still see both rows, so the data outlives
			// the object that wrote it.
			assertEquals(Arrays.asList("first", "second"), new Notes(1).texts());
			assertTrue(file(".properties").isFile());
		}

		@Test
		public void b_aNewVersionThatCannotMigrateStartsEmpty() {
			Notes notes = new Notes(2);
			assertEquals(Collections.emptyList(), notes.texts());
			notes.add(7, "kept");
			assertEquals(Arrays.asList("kept"), notes.texts());
		}

		@Test
		public void c_shutdownWritesTheDatabaseToItsFiles() throws Exception {
			AppDatabase.shutdown();
			assertFalse("the database is still open (its log is there)", file(".log").exists());
			String script = new String(Files.readAllBytes(file(".script").toPath()), StandardCharsets.UTF_8);
			assertTrue(script, script.contains("'kept'"));
			assertFalse(script, script.contains("'first'"));
		}
	}
}
