/*
 * Builds and caches one Hibernate SessionFactory from the given properties. It registers a fixed
 * list of pojo mappings plus any supplied by RegisterExtraClasses callers, picking hbm resources
 * from a database-specific subfolder chosen by the hibernate.dialect value. After building, it
 * opens a session and rolls back an empty transaction to prove the connection works. Any failure
 * is swallowed: lastException keeps it, isDatabaseAvailable is false and null is returned. Static
 * maps translate between dialect names, the Database enum and JDBC driver classes, with
 * registerDriver as the fallback for unmapped types.
 */
package com.elbeno.xbrl.manage;

import com.elbeno.xbrl.pojo.DTSContainer;
import com.elbeno.xbrl.pojo.Namespace;
import com.elbeno.xbrl.pojo.QName;
import com.elbeno.xbrl.pojo.XBRLArcroleType;
import com.elbeno.xbrl.pojo.XBRLConcept;
import com.elbeno.xbrl.pojo.XBRLContext;
import com.elbeno.xbrl.pojo.XBRLDocument;
import com.elbeno.xbrl.pojo.XBRLDocumentation;
import com.elbeno.xbrl.pojo.XBRLEntity;
import com.elbeno.xbrl.pojo.XBRLExtendedLink;
import com.elbeno.xbrl.pojo.XBRLFact;
import com.elbeno.xbrl.pojo.XBRLFactDimensionalProperty;
import com.elbeno.xbrl.pojo.XBRLFactDouble;
import com.elbeno.xbrl.pojo.XBRLFactExplicitProperty;
import com.elbeno.xbrl.pojo.XBRLFactFraction;
import com.elbeno.xbrl.pojo.XBRLFactItem;
import com.elbeno.xbrl.pojo.XBRLFactNumeric;
import com.elbeno.xbrl.pojo.XBRLFactNumericNill;
import com.elbeno.xbrl.pojo.XBRLFactProperty;
import com.elbeno.xbrl.pojo.XBRLFactString;
import com.elbeno.xbrl.pojo.XBRLFactTuple;
import com.elbeno.xbrl.pojo.XBRLFactTypedProperty;
import com.elbeno.xbrl.pojo.XBRLImport;
import com.elbeno.xbrl.pojo.XBRLInstance;
import com.elbeno.xbrl.pojo.XBRLItem;
import com.elbeno.xbrl.pojo.XBRLLinkbase;
import com.elbeno.xbrl.pojo.XBRLPeriod;
import com.elbeno.xbrl.pojo.XBRLRelationship;
import com.elbeno.xbrl.pojo.XBRLResource;
import com.elbeno.xbrl.pojo.XBRLRoleArcroleType;
import com.elbeno.xbrl.pojo.XBRLRoleType;
import com.elbeno.xbrl.pojo.XBRLScenario;
import com.elbeno.xbrl.pojo.XBRLSegment;
import com.elbeno.xbrl.pojo.XBRLTaxonomy;
import com.elbeno.xbrl.pojo.XBRLTuple;
import com.elbeno.xbrl.pojo.XBRLUnit;
import com.elbeno.xbrl.pojo.XBRLUsedOn;
import com.elbeno.xbrl.pojo.XMLAttribute;
import com.elbeno.xbrl.pojo.XMLFragment;
import com.elbeno.xbrl.pojo.XMLNode;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.SessionFactoryObserver;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.internal.util.config.ConfigurationHelper;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.ServiceRegistryBuilder;
import org.hibernate.service.internal.StandardServiceRegistryImpl;

/**
 * Handles specific database issues.
 */
public class DbUtil {
    /**
     * Session factory, lazy created because we need properties collected from application.
     */
    private SessionFactory sessionFactory = null;
    /**
     * Monitor taken by resetSessionFactory and getSessionFactory around reads and writes of
     * sessionFactory and isDatabaseAvailable.
     */
    private Object LCK_sessionFactory = new Object();
    /**
     * Kept by reference: its dialect picks the mapping folder, and the whole set is applied to
     * each new Configuration.
     */
    private Properties properties;
    private boolean isDatabaseAvailable = false;
    /**
     * Cleared at the start of every build attempt and set only when that attempt fails.
     */
    private Throwable lastException = null;

    public DbUtil(final Properties properties) {
        super();
        this.properties = properties;
    }

    /**
     * Sets internal session factory to null, so it will be created again
     */
    public void resetSessionFactory() {
        synchronized (LCK_sessionFactory) {
            // The old factory is dropped without being closed; the next getSessionFactory call
            // builds a new one.
            sessionFactory = null;
            isDatabaseAvailable = false;
        }
    }

    public void resetLastException() {
        lastException = null;
    }

    private SessionFactoryObserver getNewSessionFactoryObserver(final ServiceRegistry serviceRegistry) {
        return new MySessionFactoryObserver(serviceRegistry);
    }

    /**
     * Returns the cached factory if present, otherwise builds one while holding the lock. On
     * failure it returns null, and the next call tries again because sessionFactory stays null.
     * extraClasess may be null.
     */
    public SessionFactory getSessionFactory(final RegisterExtraClasses[] extraClasess) {
        synchronized (LCK_sessionFactory) {
            if (sessionFactory == null) {
                Configuration config = null;
                try {
                    // Calling the synchronized reset from inside this block works because Java
                    // monitors are reentrant.
                    resetSessionFactory();
                    resetLastException();
                    config = new Configuration();
                    // Base mappings go in before the extras so that an extra listing one of these
                    // classes is skipped by the duplicate check in addClass.
                    addClass(config, com.elbeno.xbrl.pojo.System.class);
                    addClass(config, DTSContainer.class);
                    addClass(config, Namespace.class);
                    addClass(config, QName.class);
                    addClass(config, XBRLArcroleType.class);
                    addClass(config, XBRLRoleArcroleType.class);
                    addClass(config, XBRLConcept.class);
                    addClass(config, XBRLContext.class);
                    addClass(config, XBRLDocument.class);
                    addClass(config, XBRLDocumentation.class);
                    addClass(config, XBRLEntity.class);
                    addClass(config, XBRLExtendedLink.class);
                    addClass(config, XBRLFact.class);
                    addClass(config, XBRLFactDouble.class);
                    addClass(config, XBRLFactItem.class);
                    addClass(config, XBRLFactNumeric.class);
                    addClass(config, XBRLFactNumericNill.class);
                    addClass(config, XBRLFactFraction.class);
                    addClass(config, XBRLFactString.class);
                    addClass(config, XBRLFactTuple.class);
                    addClass(config, XBRLImport.class);
                    addClass(config, XBRLInstance.class);
                    addClass(config, XBRLItem.class);
                    addClass(config, XBRLLinkbase.class);
                    addClass(config, XBRLPeriod.class);
                    addClass(config, XBRLRelationship.class);
                    addClass(config, XBRLResource.class);
                    addClass(config, XBRLRoleType.class);
                    addClass(config, XBRLScenario.class);
                    addClass(config, XBRLSegment.class);
                    addClass(config, XBRLTaxonomy.class);
                    addClass(config, XBRLTuple.class);
                    addClass(config, XBRLUnit.class);
                    addClass(config, XBRLUsedOn.class);
                    addClass(config, XMLAttribute.class);
                    addClass(config, XMLFragment.class);
                    addClass(config, XMLNode.class);
                    addClass(config, XBRLFactProperty.class);
                    addClass(config, XBRLFactDimensionalProperty.class);
                    addClass(config, XBRLFactExplicitProperty.class);
                    addClass(config, XBRLFactTypedProperty.class);
                    if (extraClasess != null) {
                        for (final RegisterExtraClasses extra: extraClasess) {
                            // Each extra calls back into addClass with this DbUtil, so its classes
                            // get the same database-specific resource lookup and duplicate check.
                            extra.addClasses(config, this);
                        }
                    }
                    // The configuration takes the properties only after all mappings are added;
                    // mapping lookup depends on the dialect through getDatabaseType, not on the
                    // configuration.
                    config.setProperties(properties);

                    Environment.verifyProperties(config.getProperties());
                    ConfigurationHelper.resolvePlaceHolders(config.getProperties());
                    // The registry is built from the same checked, placeholder-resolved properties
                    // the configuration holds.
                    final ServiceRegistry serviceRegistry = new ServiceRegistryBuilder().applySettings(config.getProperties()).buildServiceRegistry();
                    // The observer ties registry cleanup to factory close, so closing the factory
                    // later also releases the registry.
                    config.setSessionFactoryObserver(getNewSessionFactoryObserver(serviceRegistry));

                    try {
                        sessionFactory = config.buildSessionFactory(serviceRegistry);
                    } catch (final RuntimeException e) {
                        ((StandardServiceRegistryImpl) serviceRegistry).destroy();
                        throw e;
                    }
                    try {
                        // check for connection
                        final Session session = sessionFactory.openSession();
                        try {
                            // Opening a session and rolling back an empty transaction forces a
                            // real connection, so a wrong URL or credentials fails here instead of
                            // on first use.
                            session.beginTransaction().rollback();
                        } finally {
                            session.close();
                        }
                    } catch (final RuntimeException e) {
                        // Closing the factory also destroys the registry through the observer
                        // before the error reaches the catches below.
                        sessionFactory.close();
                        throw e;
                    }
                    // Set only after both the build and the connection probe succeeded.
                    isDatabaseAvailable = true;

                } catch (final HibernateException e) {
                    lastException = e;
                    isDatabaseAvailable = false;
                    sessionFactory = null;
                } catch (final Exception e) {
                    XMLTools.noopExceptionIgnored(e);
                    lastException = e;
                    isDatabaseAvailable = false;
                    sessionFactory = null;
                } catch (final Throwable e) {
                    XMLTools.noopThrowableIgnored(e);
                    lastException = e;
                    isDatabaseAvailable = false;
                    sessionFactory = null;
                } finally {
                    // The per-configuration set is dropped once tried, built or not, and the map
                    // is released when no configuration remains.
                    if (addedClasses != null && config != null) {
                        addedClasses.remove(config);

                        if (addedClasses.size() == 0) {
                            addedClasses = null;
                        }
                    }
                }
            }

            // Null means the last attempt failed; getLastException holds the reason.
            return sessionFactory;
        }
    }

    /**
     * Destroys the service registry when the session factory is closed.
     */
    private static class MySessionFactoryObserver implements SessionFactoryObserver {
        private static final long serialVersionUID = -3902557503433852605L;
        ServiceRegistry serviceRegistry;

        MySessionFactoryObserver(final ServiceRegistry serviceRegistry) {
            this.serviceRegistry = serviceRegistry;
        }

        @Override
        public void sessionFactoryCreated(final SessionFactory factory) {
        }

        @Override
        public void sessionFactoryClosed(final SessionFactory factory) {
            ((StandardServiceRegistryImpl) serviceRegistry).destroy();
        }
    }

    // user can register his dialect :)
    private static String externalDialectClass = null;
    private static String externalDriverClass = null;

    /**
     * Registers driver and dialect used for database types without a built-in one.
     *
     * @param aDriverClass - driver
     * @param aDialectClass - dialect
     */
    public static void registerDriver(final String aDriverClass, final String aDialectClass) {
        externalDialectClass = aDialectClass;
        externalDriverClass = aDriverClass;
    }

    /**
     * Cached on first getDatabaseType call; later changes to the dialect property are not seen
     * until clear resets it.
     */
    private Database dbase = null;
    private static Map<String, Database> dialectDatabaseMap = new HashMap<String, Database>();
    private static Map<Database, String> databaseDialectMap = new HashMap<Database, String>();
    private static Map<Database, String> databaseDriverMap = new HashMap<Database, String>();
    static {
        dialectDatabaseMap.put("org.hibernate.dialect.PostgreSQLDialect", Database.POSTGRESQL);
        dialectDatabaseMap.put("org.hibernate.dialect.Oracle10gDialect", Database.ORACLE);
        dialectDatabaseMap.put("org.hibernate.dialect.SQLServerDialect", Database.SQL_SERVER);
        dialectDatabaseMap.put("org.hibernate.dialect.SQLServer2008Dialect", Database.SQL_SERVER);
        dialectDatabaseMap.put("org.hibernate.dialect.DB2Dialect", Database.DB2);

        // Reverse map from type to dialect. Both SQL Server dialects map to SQL_SERVER, so only
        // one survives here, whichever the HashMap iteration reaches last.
        for (final Map.Entry<String, Database> entry: dialectDatabaseMap.entrySet()) {
            databaseDialectMap.put(entry.getValue(), entry.getKey());
        }

        databaseDriverMap.put(Database.POSTGRESQL, "org.postgresql.Driver");
        databaseDriverMap.put(Database.ORACLE, "oracle.jdbc.OracleDriver");
        databaseDriverMap.put(Database.SQL_SERVER, "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        databaseDriverMap.put(Database.DB2, "com.ibm.db2.jcc.DB2Driver");
    }

    /**
     * Example: hibernate.dialect set to the Oracle10g dialect gives ORACLE; a missing or unlisted
     * dialect gives UNKNOWN, which maps to the unprefixed hbm files.
     */
    public Database getDatabaseType() {
        // lazy fill of dbase enum
        if (dbase == null) {
            final String dialect = properties.getProperty("hibernate.dialect");
            dbase = dialectDatabaseMap.get(dialect);

            if (dbase == null) {
                dbase = Database.UNKNOWN;
            }
        }

        return dbase;
    }

    /**
     * Prefix is needed to choose hbm mapping for this database.
     *
     * @param database database type
     * @return prefix
     */
    public static String getDatabasePrefix(final Database database) {
        // A null argument makes the switch throw NullPointerException. UNKNOWN falls to default,
        // and its empty prefix means no subfolder.
        switch (database) {
            case POSTGRESQL:
                return "postgresql";
            case SQL_SERVER:
                return "sqlServer";
            case ORACLE:
                return "oracle";
            case DB2:
                return "db2";
            default:
                return "";
        }
    }

    /**
     * Per-configuration record of classes already added. getSessionFactory removes the entry for
     * its configuration afterwards and drops the map once it is empty.
     */
    private HashMap<Configuration, HashSet<Class<?>>> addedClasses = null;

    /**
     * Add class to hibernate configuration. Look for database specific hbm mapping.
     *
     * @param configuration hibernate configuration
     * @param clazz class with prepared hbm mapping
     */
    public void addClass(final Configuration configuration, final Class<?> clazz) {
        if (addedClasses == null) {
            addedClasses = new HashMap<Configuration, HashSet<Class<?>>>();
        }

        HashSet<Class<?>> addedClassesForConfiguration = addedClasses.get(configuration);
        if (addedClassesForConfiguration == null) {
            addedClassesForConfiguration = new HashSet<Class<?>>();
            addedClasses.put(configuration, addedClassesForConfiguration);
        }

        // Keeps each mapping resource from being added twice to one configuration, even when an
        // extra repeats a base class.
        if (addedClassesForConfiguration.contains(clazz)) {
            // already added for this configuration
            return;
        }

        addedClassesForConfiguration.add(clazz);

        // The prefix comes from the dialect in properties, so all classes added through one DbUtil
        // use the same folder.
        final String prefix = getDatabasePrefix(getDatabaseType());
        final String resName = clazz.getName().replace('.', '/');
        final int ix = resName.lastIndexOf('/');
        // The class must be in a named package; with no dot, ix is -1 and substring throws. For
        // com.elbeno.xbrl.pojo.QName on POSTGRESQL the path is
        // com/elbeno/xbrl/pojo/postgresql/QName.hbm.xml, and on UNKNOWN it is
        // com/elbeno/xbrl/pojo/QName.hbm.xml.
        configuration.addResource(resName.substring(0, ix) + '/' + (prefix.isEmpty() ? "" : prefix + '/') + resName.substring(ix + 1) + ".hbm.xml", Thread.currentThread().getContextClassLoader());
    }

    /**
     * This flag is initiated in getSessionFactory method, it is true if session factory was obtained.
     *
     * @return check for database availability
     */
    public boolean isDatabaseAvailable() {
        // Read without the lock, so it may briefly trail a build running in another thread.
        return isDatabaseAvailable;
    }

    public Throwable getLastException() {
        return lastException;
    }

    /**
     * Get driver for database type.
     *
     * @param database database type
     * @return driver
     */
    public static String getDriver(final Database database) {
        // Example: POSTGRESQL gives the PostgreSQL driver class. UNKNOWN gives the registered
        // external driver, or null if registerDriver was never called.
        String result = databaseDriverMap.get(database);
        if (result == null) {
            result = externalDriverClass;
        }

        return result;
    }

    /**
     * Get dialect for database type.
     *
     * @param database database type
     * @return dialect
     */
    public static String getDialect(final Database database) {
        // Same fallback as getDriver; for SQL_SERVER it returns whichever SQL Server dialect the
        // reverse map kept.
        String result = databaseDialectMap.get(database);
        if (result == null) {
            result = externalDialectClass;
        }

        return result;
    }

    public Properties getProperties() {
        return properties;
    }

    public enum Database {
        /**
         * UNKNOWN is what getDatabaseType uses when the dialect is absent or unmapped.
         */
        UNKNOWN, POSTGRESQL, SQL_SERVER, ORACLE, DB2;
    }

    public void clear() {
        if (addedClasses != null) {
            addedClasses.clear();
            addedClasses = null;
        }
        // Closing the factory also destroys its service registry through the observer.
        if (sessionFactory != null) {
            sessionFactory.close();
            sessionFactory = null;
        }
        lastException = null;
        dbase = null;
        // Properties are released too, so this instance needs new properties before it can build
        // or resolve a database type again.
        properties = null;
        isDatabaseAvailable = false;
    }
}
