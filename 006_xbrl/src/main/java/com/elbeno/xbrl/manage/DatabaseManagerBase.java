/*
 * Loads connection properties from a per-user file whose path comes from RSStaticAndUser. If a
 * same-named file sits in the working directory, it is moved to that path or deleted. When no file
 * can be opened, or reading fails, built-in PostgreSQL defaults are used, and status records which
 * case happened. One constructor skips the file and copies given properties padded with a few
 * Hibernate defaults. getProperties and setProperties work on the shared appProps, and
 * saveProperties writes it back after ExternalDriverApp has copied its settings into it.
 */
package com.elbeno.xbrl.manage;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.gui.interfaces.HasProperties;
import com.elbeno.xbrl.util.RSStaticAndUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Read properties from file, create default file if no file exist.
 */
public class DatabaseManagerBase implements HasProperties {
    /**
     * Stays null until a load, a default fill or getProperties creates it; ExternalDriverApp is
     * built with this object and reads or writes it through it.
     */
    protected Properties appProps = null;

    public static final String defaultPropertiesFileName = "XBRLRepository.properties";

    private String propertiesFileName;
    private ExternalDriverApp externalDriverApp = null;

    public enum DatabaseConfigurationInformationStatus {
        /** there is no file with properties */
        NO_PROPERTIES_FILE_EXIST,
        /** there was no file with properties and new default one was created */
        NEW_PROPERTIES_CREATED,
        /** properties read from file */
        PROPERTIES_READ_FROM_FILE
    }

    /**
     * Starts as NO_PROPERTIES_FILE_EXIST, which getProperties treats as the signal to fill
     * defaults rather than return an empty set.
     */
    private DatabaseConfigurationInformationStatus status = DatabaseConfigurationInformationStatus.NO_PROPERTIES_FILE_EXIST;

    public DatabaseManagerBase(final boolean createDefault, final boolean showErrors) {
        this(createDefault, showErrors, defaultPropertiesFileName);
    }

    public DatabaseManagerBase(final boolean createDefault, final boolean showErrors, final String propertiesFileName) {
        this.propertiesFileName = propertiesFileName;
        loadProperties(createDefault, showErrors);
    }

    /**
     * No file is read here, yet status becomes NEW_PROPERTIES_CREATED. A non-null argument also
     * gets the missing defaults written into it, because setPropertiesToDefaultsIfNotSet changes
     * the object it is given.
     */
    public DatabaseManagerBase(final Properties appProps) {
        // fill properties in this class even if they are null
        this.appProps = new Properties();
        this.appProps.putAll(setPropertiesToDefaultsIfNotSet(appProps));
        this.status = DatabaseConfigurationInformationStatus.NEW_PROPERTIES_CREATED;
    }

    /**
     * Only pool size, session context, cache path and show_sql are defaulted; driver, URL,
     * credentials and dialect stay absent unless the caller set them. Null input gives a new set
     * with just these four keys.
     */
    private static Properties setPropertiesToDefaultsIfNotSet(Properties properties) {
        if (properties == null) {
            properties = new Properties();
        }
        if (properties.getProperty("hibernate.connection.pool_size") == null) {
            properties.setProperty("hibernate.connection.pool_size", "1");
        }
        if (properties.getProperty("hibernate.current_session_context_class") == null) {
            properties.setProperty("hibernate.current_session_context_class", "thread");
        }
        if (properties.getProperty("hibernate.cache.provider_configuration_file_resource_path") == null) {
            properties.setProperty("hibernate.cache.provider_configuration_file_resource_path", "org.hibernate.cache.NoCacheProvider");
        }
        if (properties.getProperty("hibernate.show_sql") == null) {
            properties.setProperty("hibernate.show_sql", "false");
        }

        return properties;
    }

    /**
     * The user file wins. If it is missing, a working-directory file is moved into the user
     * location and opened. If neither opens, createDefault decides between defaults and
     * NO_PROPERTIES_FILE_EXIST, and the method returns early without touching ExternalDriverApp.
     */
    public void loadProperties(final boolean createDefault, final boolean showErrors) {
        String rsPropertiesName = null;
        FileInputStream inStream;

        try {
            rsPropertiesName = RSStaticAndUser.getUserPropertiesFileName(propertiesFileName);
            try {
                inStream = new FileInputStream(rsPropertiesName);
                // user properties exist, remove the file left in program directory
                final File propertiesFile = new File(propertiesFileName);
                // Reached only when the user file opened, so the working-directory copy is
                // redundant and removed.
                if (propertiesFile.exists()) {
                    propertiesFile.delete();
                }
            } catch (final FileNotFoundException ex) {
                // no user properties yet, check for a file in program directory
                final File propertiesFile = new File(propertiesFileName);
                if (propertiesFile.exists()) {
                    // move old properties file to user properties location
                    final File rsProperties = new File(rsPropertiesName);
                    // The target directory has to exist before renameTo can place the file there.
                    RSStaticAndUser.createRSPropertiesDir(); // may be not created yet!
                    propertiesFile.renameTo(rsProperties);
                }

                // If there was nothing to move, or the rename did not take effect, this open
                // throws FileNotFoundException, which the outer catch handles.
                inStream = new FileInputStream(rsPropertiesName);
            }
        } catch (final FileNotFoundException fe) {
            if (createDefault) {
                createDefaultProperties();
                status = DatabaseConfigurationInformationStatus.NEW_PROPERTIES_CREATED;
            } else {
                status = DatabaseConfigurationInformationStatus.NO_PROPERTIES_FILE_EXIST;
            }
            return;
        }
        try {
            // load properties from Stream
            if (appProps == null) {
                // An existing appProps is reused, so load adds to and overwrites its entries
                // rather than starting from empty.
                appProps = new Properties();
            }
            try {
                appProps.load(inStream);
            } finally {
                // close Stream
                inStream.close();
            }
            // create default properties if empty
            if (appProps.size() == 0) {
                // An empty file counts as no configuration and is replaced by the full default
                // set.
                createDefaultProperties();
                status = DatabaseConfigurationInformationStatus.NEW_PROPERTIES_CREATED;
            } else {
                status = DatabaseConfigurationInformationStatus.PROPERTIES_READ_FROM_FILE;
            }
            // Runs only after a successful, non-empty-or-defaulted read, so external driver
            // settings are applied from the loaded properties.
            getExternalDriverApp().propertiesToExternalJarAndClasses();
        } catch (final IOException ex) {
            if (showErrors) {
                ExceptionDialog.showMessage(ex);
            }
            // Any entries already loaded before the IOException are discarded, because
            // createDefaultProperties swaps in a fresh object.
            createDefaultProperties();
            status = DatabaseConfigurationInformationStatus.NEW_PROPERTIES_CREATED;
        }
    }

    public DatabaseConfigurationInformationStatus getStatus() {
        return status;
    }

    private void createDefaultProperties() {
        // A new Properties object replaces the old one, so references obtained earlier from
        // getProperties no longer see later changes.
        appProps = new Properties();
        // add default values
        appProps.setProperty("hibernate.connection.driver_class", "org.postgresql.Driver");
        appProps.setProperty("hibernate.connection.password", "xbrl");
        appProps.setProperty("hibernate.connection.url", "jdbc:postgresql:xbrl");
        appProps.setProperty("hibernate.connection.username", "xbrl");
        appProps.setProperty("hibernate.connection.pool_size", "1");
        appProps.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect");
        appProps.setProperty("hibernate.current_session_context_class", "thread");
        appProps.setProperty("hibernate.cache.provider_configuration_file_resource_path", "org.hibernate.cache.NoCacheProvider");
        appProps.setProperty("hibernate.show_sql", "false");
    }

    /**
     * Saves properties into the user properties file.
     */
    public void saveProperties() {
        // Save the current properties
        try {
            // External jar and class settings are copied into appProps first so they are stored in
            // the same file.
            getExternalDriverApp().externalJarAndClassesToProperties();
            final String rsPropertiesName = RSStaticAndUser.getUserPropertiesFileName(propertiesFileName);
            RSStaticAndUser.createRSPropertiesDir(); // create if not created yet
            final FileOutputStream outStream = new FileOutputStream(rsPropertiesName);
            try {
                appProps.store(outStream, "");
            } finally {
                outStream.close();
            }
        } catch (final FileNotFoundException ex) {
            // File errors are shown in a dialog and not rethrown; callers cannot tell from the
            // return whether saving worked.
            ExceptionDialog.showMessage(ex);
        } catch (final IOException ex) {
            ExceptionDialog.showMessage(ex);
        }
    }

    @Override
    public Properties getProperties() {
        // With no file found, the caller gets the full defaults; in any other state it gets an
        // empty set. status itself is left unchanged either way.
        if (appProps == null) {
            if (status == DatabaseConfigurationInformationStatus.NO_PROPERTIES_FILE_EXIST) {
                createDefaultProperties();
            } else {
                appProps = new Properties();
            }
        }

        return appProps;
    }

    public void setProperties(final Properties properties) {
        // Entries are merged into the current set: existing keys not in the argument stay, and
        // nothing is saved to disk here.
        getProperties().putAll(properties);
    }

    protected ExternalDriverApp getExternalDriverApp() {
        // Created once on first use and reused by both loading and saving.
        if (externalDriverApp == null) {
            externalDriverApp = new ExternalDriverApp(this);
        }

        return externalDriverApp;
    }
}
