package com.elbeno.xbrl.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Database is an abstract class used to construct the used HSQL databases.
 * Each database has a DBVERSION table with a VERSION number. Database updates using
 * the migrate method is where a version is upgraded to another version. A version change
 * that migrate does not handle forces a drop and creation of the database, in other words,
 * any data in the tables gets lost and the database is in the state that it was after
 * running the statements of getCreateString.
 */

public abstract class Database {

    private final static Logger log = LogManager.getLogger(Database.class);
    private String dbName = null;

    protected Database(String dbName, int dbVersion) {
        this.dbName = dbName;
        try {
            if (!databaseExists(dbVersion)) {
                withConnection(new SQLCodeVoid() {

                    @Override
                    public void sqlv(Connection connection) throws SQLException {
                        String exInfo = null;
                        try (Statement createStatement = connection.createStatement()) {
                            // The create script is split on every ';', so no single statement may
                            // contain a semicolon, not even inside a string literal. Empty pieces,
                            // such as after a trailing ';', are skipped.
                            for (String sql : getCreateString().split(";")) {
                                exInfo = sql.trim();
                                if (!exInfo.isEmpty()) {
                                    createStatement.execute(sql);
                                }
                            }
                            // versie tabel toevoegen
                            exInfo = "CREATE CACHED TABLE IF NOT EXISTS DBVERSION (VERSION INT)";
                            createStatement.execute(exInfo);
                            // Deleting before inserting keeps DBVERSION at exactly one row.
                            exInfo = "DELETE FROM DBVERSION";
                            createStatement.execute(exInfo);
                            exInfo = "INSERT INTO DBVERSION (VERSION) VALUES (" + dbVersion + ")";
                            createStatement.execute(exInfo);
                        } catch (SQLException e) {
                            log.error("Creating database " + dbName + (exInfo == null ? "" : " part=" + exInfo), e);
                        }
                    }
                });
            }
        }
        catch (SQLException e) {
            log.error("Database exists " + dbName, e);
        }
    }

    /**
     * Returns true only when the schema answers the check statement and its version matches or
     * migrates; in every other case the caller recreates it.
     */
    private boolean databaseExists(int version) throws SQLException {
        Connection connection = AppDatabase.getInstance().getConnection(this);
        if (connection != null) {
            try {
                try (Statement createStatement = connection.createStatement()) {
                    createStatement.execute(getCheckStatement());
                    connection.commit();
                }
                return checkVersionAndMigrateIfNeeded(connection, version);
            } catch (SQLException e) {
                // HSQLDB reports a missing table as access denied (SQLState 42501), which is taken
                // to mean the schema was never created.
                if (e.getSQLState().equals("42501")) {
                    // access denied must mean does not exist
                    return false;
                }
                // some other error!
                throw e;
            } finally {
                connection.close();
            }
        }
        return false;
    }

    /**
     * Returns true when the stored version equals the requested one or migrate succeeded. A
     * missing DBVERSION row, a failed query or a false migrate drops the PUBLIC schema and returns
     * false.
     */
    private boolean checkVersionAndMigrateIfNeeded(Connection connection, int version) throws SQLException {
        boolean dropDb = true;
        try (Statement statement = connection.createStatement()) {
            try (ResultSet resultSet = statement.executeQuery("SELECT VERSION FROM DBVERSION")) {
                if (resultSet.next()) {
                    int dbVersion = resultSet.getInt(1);
                    if (dbVersion == version) {
                        dropDb = false; // correct version! no drop, no create, keep existing!
                    } else if (migrate(dbVersion, version, connection)) {
                        try (Statement update = connection.createStatement()) {
                            update.execute("UPDATE DBVERSION SET VERSION = " + version);
                        }
                        dropDb = false;
                    }
                    // Commit before returning; the finally block still drops the schema when
                    // migrate returned false.
                    connection.commit();
                    // a dropped database has to be created again
                    return !dropDb;
                }
                connection.commit();
            }
        } catch (SQLException e) {
            // A missing DBVERSION table lands here and is treated like a wrong version; the
            // exception is not rethrown.
            dropDb = true;
        } finally {
            if (dropDb) {
                try (Statement drop = connection.createStatement()) {
                    drop.execute("DROP SCHEMA PUBLIC CASCADE");
                    connection.commit();
                }
            }
        }
        return false;
    }

    /**
     * migrate is where you change the old version format to a new format.
     * It is safe to return false, the database will drop and recreate.
     *
     * @param fromVersion the old version
     * @param toVersion   the new version
     * @param connection  the connection
     * @return true when the migration was successful, false otherwise
     */

    protected abstract boolean migrate(int fromVersion, int toVersion, Connection connection);

    public String getDbName() {
        return dbName;
    }

    public abstract String getCreateString();

    public abstract String getCheckStatement();

    /**
     * Hash and equality depend only on dbName, matching equals. Example: a null name gives 31 * 1
     * + 0 = 31.
     */
    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dbName == null) ? 0 : dbName.hashCode());
        return result;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Database))
            return false;
        Database other = (Database) obj;
        if (dbName == null) {
            if (other.dbName != null)
                return false;
        } else if (!dbName.equals(other.dbName))
            return false;
        return true;
    }

    // helper methods

    protected static Boolean getBooleanOrNull(ResultSet resultSet, int index) throws SQLException {
        // getBoolean returns a non-null result (false) when the db value is null
        Boolean result = null;
        Object obj = resultSet.getObject(index);
        if (obj != null) {
            if (obj instanceof Boolean) {
                result = (Boolean) obj;
            } else {
                // Non-Boolean column values, such as numbers, go through the driver's boolean
                // conversion.
                result = resultSet.getBoolean(index);
            }
        }
        return result;
    }

    /**
     * Runs sqlc on a fresh connection and closes it afterwards. On success the transaction is
     * committed after sql() has returned. On SQLException it is rolled back and onSqlException()
     * supplies the result, as it also does when no connection could be opened.
     */
    protected <T> T withConnection(ISQLCode<T> sqlc) {
        Connection connection = AppDatabase.getInstance().getConnection(this);
        if (connection != null) {
            boolean commit = true;
            try {
                return sqlc.sql(connection);
            } catch (SQLException e) {
                log.error("Cannot execute sql on " + dbName, e);
                commit = false;
                try {
                    connection.rollback();
                } catch (SQLException f) {
                    log.error("Cannot rollback on " + dbName, f);
                }
            } finally {
                if (commit) {
                    try {
                        connection.commit();
                    } catch (SQLException e) {
                        log.error("Cannot commit on " + dbName, e);
                    }
                }
                try {
                    connection.close();
                } catch (SQLException e) {
                    log.error("Cannot close on " + dbName, e);
                }
            }
        }
        return sqlc.onSqlException();
    }

    public interface ISQLCode<T> {

        T sql(Connection connection) throws SQLException;

        /**
         * Result returned when no connection was available or the SQL threw.
         */
        T onSqlException();
    }

    public static abstract class SQLCodeVoid implements ISQLCode<Void> {

        protected SQLCodeVoid() {}

        @Override
        public Void sql(Connection connection) throws SQLException {
            sqlv(connection);
            return null;
        }

        protected abstract void sqlv(Connection connection) throws SQLException;

        @Override
        public Void onSqlException() {
            return null;
        }
    }
}
