package com.elbeno.xbrl.mapper.source;

import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * SQL source whose connection comes from a DataSource looked up by JNDI name.
 */
public class JNDIDataSource extends SQLDataSource {

	@Override
	protected SQLDataSource.SQLConnection newConnection() {
		return new SQLConnection();
	}

	/**
	 * Class to establish the connection out of the configuration data point
	 */
	protected class SQLConnection extends SQLDataSource.SQLConnection {
		
		/**
		 * Establish the connection and store it internally. Use the
		 * configuration information details to establish.
		 * 
		 * @throws NamingException NamingException exception
		 * @throws SQLException SQLException exception
		 */
		@Override
		public void connect() throws NamingException, SQLException {
	        InitialContext initCtx = new InitialContext();
	        // dbConnURL holds a JNDI name here, not a JDBC URL.
	        DataSource source = (DataSource) initCtx.lookup(dbConnURL);
	        
	        // With no user and no password, the DataSource's own credentials apply. A password
	        // without a user matches neither branch, and con keeps its previous value.
	        if (dbConnUser == null && dbConnPassword == null) {
		        con = source.getConnection();
	        } else if (dbConnUser != null) {
		        con = source.getConnection(dbConnUser, dbConnPassword);
	        }
		}
	}
}
