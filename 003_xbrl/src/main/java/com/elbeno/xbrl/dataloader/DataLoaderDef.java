package com.elbeno.xbrl.dataloader;

import java.net.URI;

public class DataLoaderDef {
	private URI configFile = null;
	private Class<?> cls = null;

	/**
	 * this clss put together a Class <Code>cls</Code>and a URI configFile
	 * @param cls
	 * @param configFile
	 */
	public DataLoaderDef(Class<?> cls, URI configFile) {
		this.cls = cls;
		this.configFile = configFile;
	}

	/**
	 * this method get an instance of the datasource.
	 * @return
	 * @throws LoaderConfigurationFileException
	 */
	public XBRLLoaderInterface getLoader() throws LoaderConfigurationFileException {
		try {
			// Each call builds a new instance and sets the config file before init(), so init can
			// read it. Both reflection failures surface as LoaderConfigurationFileException.
			XBRLLoaderInterface inst = (XBRLLoaderInterface) cls.newInstance();
			inst.setConfigFile(configFile);
			inst.init();
			return inst;
		} catch (InstantiationException ie) {
			throw new LoaderConfigurationFileException("Data source class cannot be instantiated", ie);
		} catch (IllegalAccessException ie) {
			throw new LoaderConfigurationFileException("Data source class cannot be instantiated", ie);
		}
	}
}
