/*
 * Represents a mapper "source" element, which records a data source's class name, its key ("id")
 * and an optional configuration file path. It is built in one of two ways. make wraps a live
 * XBRLDataSource, storing the config path relative to the map configuration file, and attaches the
 * node to the sources. The public constructor creates an empty node plus a MapperBase; getSource
 * then lazily rebuilds the data source from the attributes and caches it.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.DataSourceDef;
import com.elbeno.xbrl.mapper.MapConfigurationFileException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.mapper.MapperBase;
import com.elbeno.xbrl.mapper.source.XBRLDataSource;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.util.URITools;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.namespace.QName;

public class MapperSource extends XMLFragment  {
	private static final long serialVersionUID = 8998604646024595370L;
	public static final QName mapperSourceQName=new QName(MapNamespaceResolver.mapperNs4,"source");

	/**
	 * Both fields are transient, so serialization leaves them out. On the make path, ds is set and
	 * mapperBase stays null.
	 */
	transient XBRLDataSource ds=null;
	transient MapperBase mapperBase=null;
	
	public MapperSource(DTSContainer container,MapperBase mapperBase) {
		super(container);
		this.mapperBase=mapperBase;
	}

	private MapperSource(DTSContainer container,MapperDataSources sources, XBRLDataSource dataSource, URI mapconfigfile,String sourceKey) {
		super(container,mapperSourceQName);
		this.ds=dataSource;
		String className=dataSource.getClass().getName();
		setSourceKey(sourceKey);
		addAttribute("class",className);
		// The config attribute is written only for data sources that need one, so getConfigFile
		// returns null otherwise.
		if (ds.isConfigfileRequired()) {
			URI configFile=ds.getConfigFile();
			String configFileRelativized = URITools.relativizeMore(mapconfigfile,configFile).toString(); 
			addAttribute("config",configFileRelativized);
		}
		sources.addChild(this);
	}

	public static MapperSource make(MapperDataSources sources, XBRLDataSource dataSource,URI mapconfigfile,String sourceKey) {
		return new MapperSource(sources.getContainer(),sources,dataSource,mapconfigfile,sourceKey);
	}

	/**
	 * Returns the cached source when there is one, so mapperBase is used only on the first call
	 * for a parsed node. It registers the key with mapperBase and resolves the relative config
	 * path against the document's base URI. If that base URI is empty, the absolute map config
	 * file is used instead.
	 */
	public XBRLDataSource getSource() throws MapConfigurationFileException {
		if (ds==null) {
			URI confFile=URITools.makeAbsolute(null,mapperBase.getMapperDoc().getUriOfConfigFile());
			String id=getSourceKey();
			mapperBase.addMapperId(id);
			String className=getClassName();
			String configFileStr=getConfigFile();
			if (configFileStr!=null) {
				URI xmlDocURI = getDocument().getBaseURI();
				if ("".equals(xmlDocURI.toString())) xmlDocURI = confFile;
				try {
					confFile=xmlDocURI.resolve(configFileStr);
					configFileStr=confFile.toString();
				} catch (IllegalArgumentException e) {
					Throwable cause = e.getCause();
					if (cause instanceof URISyntaxException) {
						throw new MapConfigurationFileException("Data source '"+id+"' contains an invalid configuration file name '"+configFileStr+"' the value MUST be a valid, encoded URI. "+((URISyntaxException)cause).getMessage());
					}
				}
			}
			// The class is loaded by name from the class attribute, so a renamed or missing
			// data-source class fails here with a MapConfigurationFileException.
			try {
				Class<?> clazz=Class.forName(className);
				DataSourceDef dataSourceDef=new DataSourceDef(clazz,(configFileStr==null?null:new URI(configFileStr)),this.getContainer());
				ds=dataSourceDef.getSource();
			} catch (ClassNotFoundException e) {
				throw new MapConfigurationFileException("Data source class is not in the classpath or is not found",e);
			} catch (URISyntaxException e) {
				throw new MapConfigurationFileException("The configuration file name is not a valid URI",e);
			} catch (MapConfigurationFileException e) {
				throw new MapConfigurationFileException("Unexpected map configuration file exception",e);
			}
		}
		return ds;
	}

	public String getSourceKey() {
		return this.getAttributeValue("","id");
	}

	private void setSourceKey(String sourceKey) {
		if (sourceKey==null || sourceKey.isEmpty()) {
			delAttribute("id");
		} else {
			addAttribute("id",sourceKey);
		}
	}

	private String getClassName() {
		return this.getAttributeValue("","class");
	}

	private String getConfigFile() {
		return this.getAttributeValue("","config");
	}
}
