/*
 * Declares read access to the parts of a mapper configuration: contexts by id, data sources, keys
 * and units by string key, the config file URI, DTS URLs and container, sections, scheme, company,
 * top-level facts and the mapper document. Each keyed part pairs a key-set getter with a per-key
 * lookup, so a caller iterates the keys and then fetches each entry. Source and key lookups can
 * throw MapConfigurationFileException, and getSections can throw MapException.
 */
package com.elbeno.xbrl.mapper;

import com.elbeno.xbrl.mapper.instance.MapperContext;
import com.elbeno.xbrl.mapper.instance.MapperDoc;
import com.elbeno.xbrl.mapper.instance.MapperFact;
import com.elbeno.xbrl.mapper.instance.MapperKey;
import com.elbeno.xbrl.mapper.instance.MapperSection;
import com.elbeno.xbrl.mapper.source.XBRLDataSource;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLUnit;

import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public interface MapperFileSaveInterface {

	public Collection<MapperContext> getContexts();

	public Iterator<String> getContextsKeys();

	public MapperContext getContextById(String key);

	public Set<String> getSourceKeys();
	
	public XBRLDataSource getSourceForKey(String key) throws MapConfigurationFileException;

	public Set<String> getKeysKeys();
	
	public MapperKey getKeyForKey(String key) throws MapConfigurationFileException;

	public URI getUriOfConfigFile();

	public String[] getDtsURLs();

	public DTSContainer getContainer();

	public Collection<MapperSection> getSections() throws MapException;

	public String getScheme();

	public String getCompany();
	
	public Set<String> getUnitKeys();

	public XBRLUnit getUnitForKey(String key);

	public Iterator<MapperFact> getChildrenFacts();

	public int getChildrenFactsCount();

	public MapperDoc getMapperDoc();

}
