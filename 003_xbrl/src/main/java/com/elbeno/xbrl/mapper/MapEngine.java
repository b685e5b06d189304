package com.elbeno.xbrl.mapper;

import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pools Mapper instances built from one config file, plus a separate master mapper. map and
 * migrateConfigFile borrow a free mapper, or create one if none is free, and release it in
 * finally. Mappers are never removed from the pool, so it grows to peak concurrent use.
 */
public class MapEngine {
	private static Logger log = LogManager.getLogger(MapEngine.class);
	

	public static final String MAPPER_LAZY_OUTPUT_INSTANCE = "http://www.reportingstandard.com/properties/mapper-lazy";
	/**
	 * Same key string as MAPPER_LAZY_OUTPUT_INSTANCE, so both names set one property.
	 */
	@Deprecated
	public static final String MAPPER_LAZY_OUTPUT_INSTACE = "http://www.reportingstandard.com/properties/mapper-lazy";
	public static final String MAPPER_IGNORE_FOOTNOTES = "http://www.reportingstandard.com/properties/mapper-ignore-footnotes";

	/**
	 * available is false while a caller holds the mapper. htMappers is keyed by the mapper itself.
	 */
	private class ClsMapperAndStatus {
		private Mapper mapper = null;
		private boolean available = false;
	}

	private URI configFile;
	private Properties dtsProperties = null;
	private Mapper masterMapper = null;
	private Hashtable<Mapper, ClsMapperAndStatus> htMappers = new Hashtable<Mapper, ClsMapperAndStatus>();
	
	/**
	 * Missing keys are set to "false". A non-null argument is modified in place and then handed to
	 * every Mapper. A null argument gets a new Properties.
	 */
	private static Properties setPropertiesToDefaultIfNotSet(Properties p) {
		if (p == null) {
			p = new Properties();
		}
		
		{
			String mapperLazyOutputInstance;
			
			mapperLazyOutputInstance = p.getProperty(MAPPER_LAZY_OUTPUT_INSTANCE);
			if (mapperLazyOutputInstance == null) {
				p.setProperty(MAPPER_LAZY_OUTPUT_INSTANCE, "false");
			}else {
				p.setProperty(MAPPER_LAZY_OUTPUT_INSTANCE, p.getProperty(MAPPER_LAZY_OUTPUT_INSTANCE));
			}

			mapperLazyOutputInstance = p.getProperty(MAPPER_IGNORE_FOOTNOTES);
			if (mapperLazyOutputInstance == null) {
				p.setProperty(MAPPER_IGNORE_FOOTNOTES, "false");
			}
		}
		
		return p;
	}

	/**
	 * Constructor for map engine classes
	 * 
	 * @param configFile Configuration file for the map engine
	 * @throws LicenseVerificationException 
	 * @throws MapConfigurationFileException 
	 */
	public MapEngine(URI configFile) throws LicenseVerificationException, MapConfigurationFileException {
		// No mappers are created up front; the first map call creates one.
		this(configFile, 0);

		if (log.isDebugEnabled()) {
			log.debug("MapEngine created. Mappers will be created dynamically when needed!"); //$NON-NLS-1$
		}
	}

	/**
	 * Constructor for map engine classes
	 * 
	 * @param configFile Configuration file for the map engine
	 * @param initialMappers
	 *            Number of mappers to begin with
	 * @throws LicenseVerificationException 
	 * @throws MapConfigurationFileException 
	 */
	public MapEngine(URI configFile, int initialMappers) throws LicenseVerificationException, MapConfigurationFileException {
		this(configFile, initialMappers, null, false, null);
	}

	/**
	 * Constructor for map engine classes
	 * 
	 * @param configFile Configuration file for the map engine
	 * @param initialMappers
	 *            Number of mappers to begin with
	 * @param dtslbi
	 *            MapJob LoadingBar interface for process progress visualization
	 * @param createMaster Create the master mapper
	 * @throws LicenseVerificationException 
	 * @throws MapConfigurationFileException 
	 */
	public MapEngine(URI configFile, int initialMappers, DTSLoadingBarInterface dtslbi, boolean createMaster) throws LicenseVerificationException, MapConfigurationFileException {
		this(configFile, initialMappers, dtslbi, createMaster, null);
	}

	/**
	 * Constructor for map engine classes
	 * 
	 * @param configFile Configuration file for the map engine
	 * @param initialMappers
	 *            Number of mappers to begin with
	 * @param dtslbi
	 *            MapJob LoadingBar interface for process progress visualization
	 * @param createMaster Create the master mapper
	 * @param dtsProperties Properties to send to the new Mappers
	 * @throws LicenseVerificationException 
	 * @throws MapConfigurationFileException 
	 */
	public MapEngine(URI configFile, int initialMappers, DTSLoadingBarInterface dtslbi, boolean createMaster, Properties dtsProperties) throws LicenseVerificationException, MapConfigurationFileException {
		int currentMapperCreated = 0;
		
		if (log.isDebugEnabled()) {
			log.debug("Going to create MapEngine."); //$NON-NLS-1$
			log.debug("MapEngine Configuration file is: " + configFile.toString()); //$NON-NLS-1$
			log.debug("MapEngine initial mappers: " + initialMappers); //$NON-NLS-1$
			log.debug("verifying the license provided"); //$NON-NLS-1$
		}

		try {
			// The license is checked first, so an unlicensed engine builds no mapper.
			Platform.getVerifier().verifyFeature("MAP","The supplied license does not support XBRL mapper,loader and transformer support. Contact Acme Filings S.L. sales at http://http://www.acme-filings.example"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (LicenseVerificationException e5) {
			if (log.isDebugEnabled()) {
				log.debug("MapEngine No license found or invalid license!");
			}
			throw e5;
		}

		this.configFile = URI.create(configFile.toString());

		this.dtsProperties =  setPropertiesToDefaultIfNotSet(dtsProperties);
		
		// currentMapperCreated keeps the requested count for the progress math while
		// initialMappers counts down. For 4 mappers, progress is 0, 25, 50, 75. For 3, integer
		// division gives 100/3 = 33, so 0, 33, 66.
		currentMapperCreated = initialMappers;
		synchronized (htMappers) {
			while (initialMappers > 0) {
				try {
					if (dtslbi != null) {
						dtslbi.setMessage(
								Messages.getString("MapEngine.initializing") + " [" + (currentMapperCreated - initialMappers + 1) + "]...", null);
						dtslbi.setValue(100 / currentMapperCreated
								* (currentMapperCreated - initialMappers));
					}
					Mapper m = createNewMapper(dtslbi);
					// createNewMapper leaves mappers unavailable; mappers made up front are freed
					// here.
					htMappers.get(m).available = true;
				} catch (MapConfigurationFileException e) {
					// currentMapperCreated is positive inside this loop, so any failing mapper
					// aborts the constructor.
					if (currentMapperCreated != 0) {
						if (log.isDebugEnabled()) {	
							log.debug("Exception initializing mapper number " + (currentMapperCreated - initialMappers + 1)); //$NON-NLS-1$
						}
						throw e;
					}
				}
				initialMappers--;
			}
			// The master mapper is not in htMappers, so getMapper never hands it out.
			if (createMaster) {
				this.getMasterMapper(dtslbi);
			}
		}
	}

	private Mapper getMapper() throws MapConfigurationFileException {
		if (log.isDebugEnabled()) {
			log.debug("Searching for a free mapper"); //$NON-NLS-1$
		}

		// Search and creation both hold the htMappers lock, so two callers cannot take the same
		// mapper. MapEngine.class is shared by all engines.
		synchronized (htMappers) {
			for (Mapper m : htMappers.keySet()) {
				synchronized (MapEngine.class) {
					if (htMappers.get(m).available == true) {
						htMappers.get(m).available = false;
						if (log.isDebugEnabled()) {
							log.debug("Free mapper found and returned to application"); //$NON-NLS-1$
						}
						
						return htMappers.get(m).mapper;
					}
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("No free Mapper available"); //$NON-NLS-1$
			}
			// The new mapper stays unavailable and goes to this caller; releaseMapper frees it
			// later.
			return createNewMapper(null);
		}
	}

	/**
	 * Both callers hold the htMappers lock while calling this.
	 */
	private Mapper createNewMapper(DTSLoadingBarInterface dtslbi) throws MapConfigurationFileException {
		ClsMapperAndStatus cm = new ClsMapperAndStatus();
		cm.available = false;

		if (log.isDebugEnabled()) {
			log.debug("About to create a new Mapper"); //$NON-NLS-1$
		}
		cm.mapper = new Mapper(configFile, dtslbi, dtsProperties);
		htMappers.put(cm.mapper, cm);
		if (log.isDebugEnabled()) {
			log.debug("New Mapper created"); //$NON-NLS-1$
		}
		return cm.mapper;
	}

	/**
	 * null means getMapper failed, so nothing is held. Any other m must come from this engine's
	 * pool, or htMappers.get returns null here.
	 */
	private void releaseMapper(Mapper m) {
		if (m == null) {
			return;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Mapper released"); //$NON-NLS-1$
		}

		synchronized (htMappers) {
			//This mark a Mapper as available
			htMappers.get(m).available = true;
		}
	}

	/**
	 * Launches a job for mapping
	 * 
	 * @param input
	 *            input DTS for the MapJob receivers to process
	 * @return Document output of the mapper
	 * @throws MapException
	 */
	public XBRLInstance map(Object[] input) throws MapException {
		return this.map(input, null, null);
	}
	
	/**
	 * Launches a job for mapping
	 * 
	 * @param input
	 *            input DTS for the MapJob receivers to process
	 * @param out
	 *            Validation report, can be null
	 * @return Document output of the mapper
	 * @throws MapException
	 */
	public XBRLInstance map(Object[] input, XBRLValidationReport out) throws MapException {
		return this.map(input, null, out);
	}

	/**
	 * Launches a job for mapping
	 * 
	 * @param input
	 *            input DTS for the MapJob receivers to process
	 * @param dtslbi
	 *            Interface of the loading bar
	 * @param out
	 *            Validation report, can be null
	 * @return Document output of the mapper
	 * @throws MapException
	 */
	public XBRLInstance map(Object[] input, DTSLoadingBarInterface dtslbi, XBRLValidationReport out) throws MapException {
		// m stays null if getMapper throws, which makes the release in finally a no-op.
		Mapper m = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("Job started with " + ((input == null) ? "(null)" : input.length) + " inputs"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			m = getMapper();
			// The mapper is released in finally whether generation returns or throws.
			return m.generateInstance(input, dtslbi, out);
		} catch (MapConfigurationFileException e) {
			throw new MapException("Exception is", e);
		} finally {
			releaseMapper(m);
		}
	}

	/**
	 * Migrates a XBRLInstance from a previous version of a MapConfiguration file to a new one,
	 * trying to keep as much information as possible
	 * 
	 * @param versioningReport
	 *            versioning report instance from the taxonomy of this config file to the new one
	 * @param migrationReport
	 *            XHTML migration report to write, relative to this config file
	 * @param newConfigFile
	 *            New config file, relative to this config file
	 * @throws MapException
	 */
	public void migrateConfigFile(XBRLInstance versioningReport, URI migrationReport, URI newConfigFile) throws MapException {
		Mapper m = null;
		try {
			m = getMapper();
			m.migrateConfigFile(versioningReport, migrationReport, newConfigFile);
		} catch (MapConfigurationFileException e) {
			throw new MapException("Exception is", e);
		} finally {
			releaseMapper(m);
		}
	}

	/**
	 * Gets the master mapper to perform tasks
	 * 
	 * @return Mapper (Master)
	 * @throws MapConfigurationFileException 
	 */
	public Mapper getMasterMapper() throws MapConfigurationFileException {
		return this.getMasterMapper(null);
	}

	/**
	 * Gets the master mapper to perform tasks
	 * 
	 * @param dtslbi Interface of the loading bar, can be null
	 * @return Mapper (Master)
	 * @throws MapConfigurationFileException 
	 */
	public synchronized Mapper getMasterMapper(DTSLoadingBarInterface dtslbi) throws MapConfigurationFileException {
		// Created on first request and reused afterwards, so dtslbi is used only on that first
		// call.
		if (masterMapper == null) {
			if (log.isDebugEnabled()) {
				log.debug("Master mapper created"); //$NON-NLS-1$
			}
			if (dtslbi != null) {
				dtslbi.setValue(3);
				dtslbi.setMessage(Messages.getString("MapEngine.initializingMasterMapper"), null);
			}
			masterMapper = new Mapper(configFile, dtslbi, this.dtsProperties);
			if (dtslbi != null) {
				dtslbi.setValue(100);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Master mapper returned to application"); //$NON-NLS-1$
		}
		return masterMapper;
	}
	
	/**
	 * Pooled mappers that no caller holds are cleared but stay in htMappers. The master is dropped
	 * and rebuilt by the next getMasterMapper.
	 */
	public void clear() throws Throwable {
		synchronized (htMappers) {
			for (Mapper m: htMappers.keySet()) {
				if (htMappers.get(m).available) {
					m.clear();
				}
				m = null;
			}
		}
		synchronized (this) {
			if (this.masterMapper != null) {
				this.masterMapper.clear();
				this.masterMapper = null;
			}
		}
	}
	
	/**
	 * Delegates to the master mapper, creating it if needed.
	 */
	public List<Map<String, String>> keyze(List<QName> l) throws MapConfigurationFileException {
		return getMasterMapper().keyze(l);
	}
	
}
