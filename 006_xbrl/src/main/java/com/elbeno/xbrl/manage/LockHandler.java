package com.elbeno.xbrl.manage;

import com.elbeno.xbrl.util.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;

/**
 * The lock is an uncommitted row in the LOCKS table. A second insert of the same key conflicts on
 * the primary key until the holder's rollback removes the row.
 */
public class LockHandler {
	private static Logger log = LogManager.getLogger(LockHandler.class);
	
	/**
	 * The static flag means the table check runs once per process, using the connection of the
	 * first caller.
	 */
	private static Object LCK_CheckLockCreated = new Object();
	private static boolean bLockChecked = false;
	
	/**
	 * The following method can be used to obtain a lock and execute
	 * a block of code against the lock.  "session" is required to lock
	 * the same database (this is extracted from a session)
	 * @param lockCount Counter of the locks currently held
	 * @param md5 A key for the lock
	 * @param session An hibernate session (it is related to the database)
	 * @param critical The call to execute
	 * @return The value returned by the command inside critical
	 * @throws DeadLockException Thrown when the lock cannot be obtained
	 */
	public static <T> T withLock(final Integer [] lockCount, Session session, final String md5, final Callable<T> critical) throws DeadLockException {
		// This is a one-element array because the anonymous Work cannot assign a local variable.
		// It carries the critical result out.
		final Object [] retValue = new Object[1];

		/*
		 * Open a session without interceptor
		 */
		Session theSession = session.getSessionFactory().withOptions().noInterceptor().openSession();
		
		// A separate session without an interceptor is used, so the lock transaction and its
		// rollback stay apart from the caller's session.
		try {
			theSession.doWork(new Work() {
				
				@Override
				public void execute(Connection connection) throws SQLException {
					if ( LogUtils.isEnabledFor(log, Level.DEBUG) ) {
						log.debug("Going to obtain lock for: "+md5);
					}
					
					// Initial check
					boolean autoCommit = connection.getAutoCommit();
					boolean changedAutocommit = false;
					
					// Autocommit must be off. Otherwise the inserted row would be committed at
					// once, and the rollback in the finally block could no longer release the
					// lock.
					if ( autoCommit ) {
						if ( LogUtils.isEnabledFor(log, Level.DEBUG) ) {
							log.debug("Autocommit is true !! : "+md5);
						}
						connection.setAutoCommit(false);
						changedAutocommit = true;
					}

					synchronized (LCK_CheckLockCreated) {
						if ( !bLockChecked ) {
							checkCreateDatabase(connection);
							bLockChecked = true;
						}
					}
							
					PreparedStatement ps = connection.prepareStatement("INSERT INTO LOCKS (MD5) VALUES (?)");

					ps.setString(1, md5);
					boolean lockObtained = false;
					
					try {
						ps.executeUpdate();
						lockObtained = true;
						// If we are here the lock was correctly obtained
						if ( LogUtils.isEnabledFor(log, Level.DEBUG) ) {
							log.debug("Lock obtained for: "+md5+ " entering critical section");
						}
						
						// lockCount is shared with the caller and counts the locks currently held.
						// Its value goes into any DeadLockException.
						lockCount[0] = lockCount[0] + 1;
						try {
							// Execute the critical code
							retValue[0] = critical.call();
							if ( LogUtils.isEnabledFor(log, Level.DEBUG) ) {
								log.debug("leaving critical section on: "+md5);
							}
						} finally {
							lockCount[0] = lockCount[0] - 1;
						}
					} catch ( DeadLockException dle ) {
						if ( LogUtils.isEnabledFor(log, Level.DEBUG) ) {
							log.debug("Deadlock received: "+md5);
						}
						throw new SQLException(dle);
					} catch (SQLException sqe) {
						if ( lockObtained ) {
							throw sqe;
						}
						if ( LogUtils.isEnabledFor(log, Level.DEBUG) ) {
							log.debug("Deadlock detected: "+md5);
						}
						// lock cannot be obtained
						throw new SQLException(new DeadLockException(lockCount[0], sqe));
					} catch (Exception eof) {
						if ( LogUtils.isEnabledFor(log, Level.ERROR) ) {
							log.error("Exception: "+md5, eof);
						}
						throw new RuntimeException(eof);
					} finally {
						// the rollback releases the lock
						ps.close();
						connection.rollback();
						
						if ( changedAutocommit ) {
							connection.setAutoCommit(autoCommit);
						}
					}
				}
				
				// A failed SELECT is taken to mean the table is missing. The rollback after the
				// probe clears the failed statement before CREATE TABLE runs. Keys longer than 32
				// characters do not fit the MD5 column; a hex MD5 digest is exactly 32.
				private void checkCreateDatabase(Connection connection) {
					try {
						PreparedStatement ps = connection.prepareStatement("SELECT COUNT(*) FROM LOCKS");
						ResultSet rs = null;
						boolean bNotPresent = false;
						try {
							rs = ps.executeQuery();
						} catch ( SQLException sqe ) {
							bNotPresent = true;
						} finally {
							if ( rs != null ) {
								rs.close();
							}
							
							ps.close();
							connection.rollback();
						}
						
						if ( bNotPresent ) {
							ps = connection.prepareStatement(
									"CREATE TABLE LOCKS ( MD5 VARCHAR(32) NOT NULL, CONSTRAINT LOCKS_PKEY PRIMARY KEY (MD5))"
								);
							
							ps.execute();
							ps.close();
							
							connection.commit();
						}
					} catch ( SQLException sqe ) {
						throw new RuntimeException("Initialization error", sqe);
					}
				}
			});
		} catch ( HibernateException ve ) {
			// Only the chain HibernateException, then SQLException, then DeadLockException is
			// turned into a DeadLockException. Every other failure is rethrown unchanged.
			Throwable exc = ve.getCause();
			if ( exc instanceof SQLException ) {
				Throwable exc2 = ((SQLException)exc).getCause();
				if ( exc2 instanceof DeadLockException ) {
					throw (DeadLockException) exc2;
				}
			}

			// A serious error occurred
			throw ve;
		} finally {
			theSession.close();
		}
		@SuppressWarnings("unchecked")
		T retValueFinal = (T)retValue[0];
		
		return retValueFinal;
	}
}
