/*
 * Opens and shuts down file-based HSQLDB databases, each stored under the directory from
 * RSStaticAndUser.createRSPropertiesDir() and named after its Database. getConnection returns a
 * connection with auto-commit off and records the Database in a shared static set. The static
 * shutdown walks that set, sends SHUTDOWN to each database, clears the set and stops HSQLDB's
 * timer. The static initializer loads the driver and builds the single instance.
 */
package com.elbeno.xbrl.db;

import com.elbeno.xbrl.util.RSStaticAndUser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hsqldb.DatabaseManager;
import org.hsqldb.HsqlException;

public class AppDatabase {

    private static final Logger log = LogManager.getLogger(AppDatabase.class);
    private static String driver = "org.hsqldb.jdbc.JDBCDriver";
    /**
     * Database equality goes by name, so this set keeps one entry per database name however many
     * connections were opened.
     */
    private static final HashSet<Database> openDatabases = new HashSet<>();
    private static AppDatabase theInstance = null;

    static {
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            log.error(e);
        }
        // The instance is built even if the driver class failed to load.
        theInstance = new AppDatabase();
    }

    /**
     * Makes sure all database resources get closed.
     */

    public static void shutdown() {
        for (Database db : openDatabases) {
            // Each recorded database gets its own connection that sends SHUTDOWN.
            AppDatabase.getInstance().shutdown(db);
        }
        openDatabases.clear();
        // make sure background timer threads do not hang around
        DatabaseManager.getTimer().shutdown();
    }

    private AppDatabase() {}

    public static AppDatabase getInstance() {
        return theInstance;
    }

    public Connection getConnection(Database database) {
        Path dbDir = Paths.get(RSStaticAndUser.createRSPropertiesDir(), database.getDbName());
        String dbPath = "jdbc:hsqldb:file:" + dbDir.toString() + ";hsqldb.lock_file=false";
        boolean tryAgain;
        int tryCount = 0;
        do {
            // The counter is checked before each attempt, so at most three connection attempts run
            // and a fourth pass returns null.
            if (++tryCount > 3) {
                log.error("Cannot get sql connection");
                return null;
            }
            tryAgain = false;
            try {
                Connection connection = DriverManager.getConnection(dbPath, "SA", "");
                connection.setAutoCommit(false);
                // Recording the database here lets the static shutdown find it later.
                openDatabases.add(database);
                return connection;
            } catch (HsqlException he) {
                // delete the database log file and try again if it was there
                Path dbLog = Paths.get(dbDir.toString() + ".log");
                try {
                    // A retry happens only if a log file was actually deleted; otherwise the loop
                    // ends and null is returned.
                    tryAgain = Files.deleteIfExists(dbLog);
                } catch (IOException ioe) {
                    log.error(ioe);
                }
            } catch (SQLException e) {
                log.error(e);
            }
        } while (tryAgain);
        log.error("Cannot get sql connection");
        return null;
    }

    public void shutdown(Database database) {
        try {
            Path dbDir = Paths.get(RSStaticAndUser.createRSPropertiesDir(), database.getDbName());
            // shutdown=true acts only on the connection that opens the database, so the open database
            // is shut down by its SHUTDOWN statement.
            String dbPath = "jdbc:hsqldb:file:" + dbDir.toString() + ";shutdown=true";
            try (Connection connection = DriverManager.getConnection(dbPath, "SA", "")) {
                connection.createStatement().execute("SHUTDOWN");
            }
        } catch (SQLException e) {
            try {
                log.error("Database did not shut down normally", e);
            } catch (Exception exc) {
                // If logging itself throws, the message goes to standard error instead.
                System.err.println(e.getMessage());
                // it's too late to log now
            }
        }
    }
}
