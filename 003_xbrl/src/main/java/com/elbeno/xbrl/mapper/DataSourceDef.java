/*
 * Holds a data source class together with its config file and DTS container, and builds a new,
 * initialised data source from them on every getSource call.
 */
package com.elbeno.xbrl.mapper;

import com.elbeno.xbrl.mapper.source.XBRLDataSource;
import com.elbeno.xbrl.om.DTSContainer;

import java.net.URI;

public class DataSourceDef {
	private URI configFile;
	private Class<?> cls;
	private DTSContainer dts;
	
	public DataSourceDef(Class<?> cls, URI configFile, DTSContainer dts) {
		this.cls = cls;
		this.configFile = configFile;
		this.dts = dts;
	}
	
	public XBRLDataSource getSource() throws MapConfigurationFileException {
    	XBRLDataSource ds;
		try {
			// The instance gets its container and config file before init runs; reflective
			// construction failures are rethrown as MapConfigurationFileException.
			ds = (XBRLDataSource) this.cls.newInstance();
	    	//init the data source
	    	ds.setContainer(this.dts);
	    	ds.setConfigFile(this.configFile);
	    	ds.init();
		} catch (InstantiationException e) {
			throw new MapConfigurationFileException("Data source class cannot be instantiated", e);
		} catch (IllegalAccessException e) {
			throw new MapConfigurationFileException("Data source class cannot be instantiated", e);
		}

    	return ds;
	}
}
