/*
 * Builds a MapEngine from a mapping configuration URI inside run(), so the work can be handed to a
 * thread. The constructor checks the "MAP" license feature and stores the inputs. run() drives an
 * optional progress bar, tries the load, turns each kind of failure into a LoadingStatus, then
 * passes that status to the listener. Read getMapEngine (null on failure) and getException (null
 * on success) once loadingFinished has been called.
 */
package com.elbeno.xbrl.mapper.util;

import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.mapper.MapConfigurationFileException;
import com.elbeno.xbrl.mapper.MapEngine;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A class to load asyncrously the map engine from a mapping configuration file
 * 
 * see {@link HasReceiveMappingLoadingEvents}
 * 
 * 
 */

public class LoadMapperInThread implements Runnable {

    /**
     * The property name propierty to key the name of the dts
     */
    static final public String DTS_NAME_PROPERTY = "com.elbeno.xbrl.properties.dts_name_property";
    private URI configFile = null;
    private int initialMappers = 0;
    private DTSLoadingBarInterface bar = null;
    /**
     * Failure recorded by run; it is not set on the success path.
     */
    private Exception errorException = null;
    /**
     * Assigned only when the engine loads; every failure branch sets it back to null.
     */
    private MapEngine engine = null;
    private Properties dtsProperties = null;
    private HasReceiveMappingLoadingEvents sendEventsTo = null;
    /**
     * Passed straight to MapEngine; the shorter constructor always uses true.
     */
    private boolean bCreateMaster = true;

    /**
     * * Constructor with the file to load, the number of initial mappers and a
     * listener
     * 
     * @param sConfigFileURI
     * @param mapperCount
     * @param bar
     * @param listener
     * @param createMaster
     * @param properties
     * @throws LicenseVerificationException
     */
    public LoadMapperInThread(final URI sConfigFileURI, int mapperCount, final DTSLoadingBarInterface bar, final HasReceiveMappingLoadingEvents listener,
            boolean createMaster, Properties properties) throws LicenseVerificationException {
        super();
        // The check runs before any field is assigned, so a failed check throws
        // LicenseVerificationException and no loader is built.
        Platform.getVerifier().verifyFeature("MAP",
                "The supplied license does not support XBRL mapper,loader and transformer support. Contact Example Vendor sales at http://www.vendor.example");
        this.configFile = sConfigFileURI;
        this.initialMappers = mapperCount;
        this.bar = bar;
        this.sendEventsTo = listener;
        this.bCreateMaster = createMaster;
        this.dtsProperties = properties;
    }

    
    
    /**
     * * Simple constructor with the file to load, no initial mappers and a listener
     * 
     * @param sConfigFileURI
     * @param bar
     * @param listener
     * @param properties
     * @throws LicenseVerificationException 
     */
    public LoadMapperInThread(final URI sConfigFileURI, final DTSLoadingBarInterface bar,
            final HasReceiveMappingLoadingEvents listener, Properties properties) throws LicenseVerificationException {
        // Defaults: zero initial mappers and a master is created.
        this(sConfigFileURI, 0, bar, listener, true, properties);
    }

    /**
     * The execution method
     */
    @Override
    public void run() {
        HasReceiveMappingLoadingEvents.LoadingStatus LOADING_RESULT = HasReceiveMappingLoadingEvents.LoadingStatus.LOADING_RESULT_UNDEFINED;
        Logger log = LogManager.getLogger(LoadMapperInThread.class);
        // Starts as true so that, with no bar, the finally block has nothing to restore. With a
        // bar, it keeps the bar's earlier visibility so a bar that was hidden before loading is
        // hidden again afterwards.
        boolean bBarVisible = true;
        if (bar != null) {
            bar.setValue(0);
            bBarVisible = bar.isVisible();
            if (!bBarVisible) { // if the bar is not visible
                bar.setVisible(true);
            }
            bar.setMessage(Messages.getString("LoadeMapperInThread.start"), null);
        }

        try {
            // A null URI is not an exception path: it records a MapConfigurationFileException and
            // reports the DTS discovery status without building anything.
            if (this.configFile!=null) {
                    engine =  new MapEngine(this.configFile,this.initialMappers, this.bar, this.bCreateMaster, this.dtsProperties);
                    if (bar != null) {
                        bar.setStopable(null);
                        bar.setMessage(Messages.getString("LoadeMapperInThread.end"), null);
                        bar.setValue(100);
                    }
                    LOADING_RESULT = HasReceiveMappingLoadingEvents.LoadingStatus.LOADING_RESULT_SUCCESS;
            } else {
                if (bar != null)
                    bar.setVisible(false);
                String es = Messages.getString("LoadeMapperInThread.NothingToLoad"); //$NON-NLS-1$
                log.error(es);
                this.errorException = new MapConfigurationFileException(es);
                LOADING_RESULT = HasReceiveMappingLoadingEvents.LoadingStatus.LOADING_RESULT_ERROR_DTSDISCOVERYEXCEPTION;
            }
        } catch (XBRLRuntimeException ex1) {
            if (bar != null)
                bar.setVisible(false);
            String es = XBRLValidationException.documentException(ex1);
            this.errorException = new XBRLValidationException(ex1.getCode(), ex1);
            log.error(es, this.errorException);
            this.engine = null;
            LOADING_RESULT = HasReceiveMappingLoadingEvents.LoadingStatus.LOADING_RESULT_ERROR_XBRLRUNTIMEEXCEPTION;
        } catch (MapConfigurationFileException e) {
            if (bar != null)
                bar.setVisible(false);
            String es = Messages.getString("LoadeMapperInThread.loadError");
            this.errorException = e;
            log.error(es, this.errorException);
            this.engine = null;
            LOADING_RESULT = HasReceiveMappingLoadingEvents.LoadingStatus.LOADING_RESULT_ERROR_DTSDISCOVERYEXCEPTION;
        } catch (Exception e) {
            if (bar != null)
                bar.setVisible(false);
            this.errorException = e;
            log.error(e.getMessage(), this.errorException);
            this.engine = null;
            LOADING_RESULT = HasReceiveMappingLoadingEvents.LoadingStatus.LOADING_RESULT_ERROR_OTHEREXCEPTION;
        } finally {
            // Runs on every path, so the stop control is cleared and a bar that was hidden is
            // hidden again even after a failure.
            if (!bBarVisible && bar != null)
                bar.setVisible(false);
            if (bar != null)
                bar.setStopable(null);
        }
        // Called on the thread running run(), after the bar has been reset, with exactly one
        // status per run.
        if (this.sendEventsTo != null) {
            this.sendEventsTo.loadingFinished(this, LOADING_RESULT);
        }
    }

    /**
     * Gets the bar
     * 
     * @return
     */
    public DTSLoadingBarInterface getBar() {
        return bar;
    }

    public MapEngine getMapEngine() {
        return engine;
    }

    /**
     * Gets the exception if was arise
     * 
     * @return
     */
    public Exception getException() {
        return this.errorException;
    }
}
