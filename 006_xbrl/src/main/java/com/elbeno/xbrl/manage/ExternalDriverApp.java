/*
 * Lets an application use a JDBC driver and a matching dialect taken from jar URLs instead of the
 * classpath. The four jar and class settings come either from the setters or from the
 * application's properties, and each of those paths ends in loadDriver. loadDriver adds both jars
 * to the context class loaders of the live threads, loads the driver class, registers it through
 * DriverShim and records the outcome in status and lastError. externalJarAndClassesToProperties
 * writes the settings back into the properties.
 */
package com.elbeno.xbrl.manage;

import com.elbeno.xbrl.gui.interfaces.HasProperties;
import com.elbeno.xbrl.util.AppClassLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * This class gives to the application the possibility to specify an external
 * driver that will be loaded from a given URL
 *
 */
public class ExternalDriverApp {
	/**
	 * The prefix strings themselves are the property keys; nothing is appended to them when the
	 * properties are read or written.
	 */
	public static String EXTERNAL_DRIVER_JAR_PREFIX = "http://www.reportingstandard.com/database-driver/2013/jar/";
	public static String EXTERNAL_DRIVER_CLASS_PREFIX = "http://www.reportingstandard.com/database-driver/2013/class/";
	public static String EXTERNAL_DIALECT_JAR_PREFIX = "http://www.reportingstandard.com/database-dialect/2013/jar/";
	public static String EXTERNAL_DIALECT_CLASS_PREFIX = "http://www.reportingstandard.com/database-dialect/2013/class/";
	
	/**
	 * INTERNAL means at least one of the four settings is missing, so no external driver is used.
	 * EXTERNAL means the driver was loaded and registered. ERROR keeps its cause in lastError.
	 * UNINITIALIZED holds until loadDriver first runs.
	 */
	public static enum Status {ERROR, EXTERNAL, INTERNAL, UNINITIALIZED};
	private HasProperties app;
	private Status status = Status.UNINITIALIZED;
	private Throwable lastError = null;
	private String externalDriverClass = null;
	private String externalDriverJar = null;
	private String externalDialectClass = null;
	private String externalDialectJar = null;
	/**
	 * Slot 0 holds the driver jar and slot 1 the dialect jar. loadDriver fills both before the
	 * thread class loaders are extended with them.
	 */
	private URL[] urlsa = new URL[2];
	/**
	 * Lock for this object
	 */
	private transient Object objectLock = new Object();

    public ExternalDriverApp(HasProperties app ){
        this.app = app;
    }

    public String getExternalDriverClass() {
        return externalDriverClass;
    }

    public String getExternalDriverJar() {
        return externalDriverJar;
    }

    public String getExternalDialectClass(){
    	return externalDialectClass;
    }
    
    public String getExternalDialectJar(){
    	return externalDialectJar;
    }
    
    public Status getStatus() {
    	return status;
    }
    
    public Throwable getLastError() {
    	return lastError;
    }
    
    /**
     * This reloads at once. If the dialect is not set yet, loadDriver finds a null setting and
     * only sets status to INTERNAL, so the dialect must be set too before the driver is loaded.
     */
    public void setExternalDriver(String externalDriverJar, String externalDriverClass) {
    	this.externalDriverClass = externalDriverClass;
    	this.externalDriverJar = externalDriverJar;
    	
    	loadDriver();
    }
    
    public void setExternalDialect(String externalDialectJar, String externalDialectClass) {
    	this.externalDialectClass = externalDialectClass;
    	this.externalDialectJar = externalDialectJar;
    	
    	loadDriver();
    }
    
    /**
     * Get the lock for this object (for synchronization reasons for instance)
     * @return The lock for this object
     */
    Object getObjectLock() {
    	return objectLock;
    }

    /**
     * Copy the parameters of the external driver from the
     * properties to this object and load the driver.
     */
    public void propertiesToExternalJarAndClasses() {
        // A missing key gives null, which makes the following loadDriver end with status INTERNAL.
        this.externalDriverClass = app.getProperties().getProperty(EXTERNAL_DRIVER_CLASS_PREFIX);
        this.externalDriverJar = app.getProperties().getProperty(EXTERNAL_DRIVER_JAR_PREFIX);
        this.externalDialectClass = app.getProperties().getProperty(EXTERNAL_DIALECT_CLASS_PREFIX);
        this.externalDialectJar = app.getProperties().getProperty(EXTERNAL_DIALECT_JAR_PREFIX);

        loadDriver();
    }

    public void loadDriver() {
        // All four settings are required; with any of them null nothing is loaded.
        if ( externalDriverClass !=    null &&
             externalDriverJar !=      null &&
             externalDialectClass !=   null &&
             externalDialectJar !=     null
        ) {
        	// add the jars to the context class loader of every thread
            try {
                urlsa[0] = new URL(externalDriverJar);
                urlsa[1] = new URL(externalDialectJar);
                // activeCount is an estimate, so the array may keep null slots after enumerate,
                // and the loop skips them. Threads started later do not get the jars.
                Thread ta[] = new Thread[Thread.activeCount()];
                Thread.enumerate(ta);
                for ( Thread t : ta ) {
                    if ( t != null ) {
                        setContextClassLoader(t);
                    }
                }
            } catch (MalformedURLException e) {
                // A malformed jar URL stops the load here, before any class is loaded, and the
                // loaders of the threads are left as they are.
                lastError = e;
                status = Status.ERROR;
                return;
            }

            try {
            	// The class is looked up through the current thread's context class loader. It is
            	// found in the jars only when the loop above extended that loader, that is, when
            	// the current thread was among the enumerated ones.
            	Driver d = (Driver)Thread.currentThread().getContextClassLoader().loadClass(externalDriverClass).newInstance();
                // DriverManager is given the shim, whose class comes from this library's loader,
                // and the shim passes every call on to the loaded driver.
                DriverManager.registerDriver(new DriverShim(d));
                DbUtil.registerDriver(externalDriverClass, externalDialectClass);
                status = Status.EXTERNAL;
            } catch (ClassNotFoundException e) {
            	lastError = e;
                status = Status.ERROR;
            } catch (InstantiationException e) {
            	lastError = e;
                status = Status.ERROR;
            } catch (IllegalAccessException e) {
            	lastError = e;
                status = Status.ERROR;
            } catch (SQLException e) {
            	lastError = e;
                status = Status.ERROR;
            }
        } else {
        	// Reached when any of the four settings is null.
        	status = Status.INTERNAL;
        }
    }

    /**
     * The thread's current context loader is wrapped in an AppClassLoader only once; a thread that
     * already has one keeps it. Both jar URLs are then added to that loader, so repeated loads add
     * to the same loader. The given thread is returned.
     */
    public Thread setContextClassLoader( Thread t ){
        ClassLoader ac = t.getContextClassLoader();
        if ( !(ac instanceof AppClassLoader) ) {
            t.setContextClassLoader(new AppClassLoader(ac));
        }
        for ( URL u : urlsa ) {
            ((AppClassLoader) t.getContextClassLoader()).addUrl(u);
        }
        return t;
    }

    /**
     * Copy the parameter of the external driver from
     * the program to the properties.
     */
    public void externalJarAndClassesToProperties() {
        // The four keys are removed first so that, when any setting is null, no values from an
        // earlier save stay in the properties.
        app.getProperties().remove(EXTERNAL_DRIVER_CLASS_PREFIX);
        app.getProperties().remove(EXTERNAL_DRIVER_JAR_PREFIX);
        app.getProperties().remove(EXTERNAL_DIALECT_JAR_PREFIX);
        app.getProperties().remove(EXTERNAL_DIALECT_CLASS_PREFIX);

        if ( externalDriverClass !=    null &&
             externalDriverJar !=      null &&
             externalDialectClass !=   null &&
             externalDialectJar !=     null
        ) {
            app.getProperties().setProperty(EXTERNAL_DRIVER_JAR_PREFIX, externalDriverJar);
            app.getProperties().setProperty(EXTERNAL_DRIVER_CLASS_PREFIX, externalDriverClass);
            app.getProperties().setProperty(EXTERNAL_DIALECT_JAR_PREFIX, externalDialectJar);
            app.getProperties().setProperty(EXTERNAL_DIALECT_CLASS_PREFIX, externalDialectClass);
        }
    }

    /**
     * It is impossible to register a dynamically loaded driver directly, since
     * it is not on the system class loader but on a custom class loader.  Using
     * this shim driver we can allow to register a driver that have been loaded
     * using a custom class loader.
     *
     */
    static class DriverShim implements Driver {
        /**
         * This is the driver instance loaded through the jar class loader. Each Driver method
         * below forwards to it unchanged.
         */
        private Driver driver;

        DriverShim(Driver driver) {
            this.driver = driver;
        }

        @Override
        public boolean acceptsURL(String u) throws SQLException {
            return this.driver.acceptsURL(u);
        }

        @Override
        public Connection connect(String u, Properties p) throws SQLException {
            return this.driver.connect(u, p);
        }

        @Override
        public int getMajorVersion() {
            return this.driver.getMajorVersion();
        }

        @Override
        public int getMinorVersion() {
            return this.driver.getMinorVersion();
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String u, Properties p) throws SQLException {
            return this.driver.getPropertyInfo(u, p);
        }

        @Override
        public boolean jdbcCompliant() {
            return this.driver.jdbcCompliant();
        }

		@Override
		public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			return this.driver.getParentLogger();
		}
    }
}
