/*
 * Keeps the datasources section of a mapping as an XML fragment. Each MapperSource child pairs a
 * data source with a URI and a key. Lookups walk these children in document order, finding a
 * source by key, a key by source instance, or collecting all keys.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapConfigurationFileException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.mapper.source.XBRLDataSource;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.util.GeneralIterable;

import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

public class MapperDataSources extends XMLFragment {
	public static final QName		mapperDataSourcesQName	= new QName(MapNamespaceResolver.mapperNs4, "datasources");

	private static final long		serialVersionUID					= 5804155667355520512L;
	

	public MapperDataSources(DTSContainer dts_i) {
		super(dts_i, mapperDataSourcesQName);
	}

	/**
	 * Attaches itself to the given root node on construction.
	 */
	public MapperDataSources(MapperRootNode root_i) {
		super(root_i.getContainer(), mapperDataSourcesQName);
		root_i.addChild(this);
	}

	public void addSource(XBRLDataSource source_i, URI uri_i, String key_i) {
		MapperSource.make(this, source_i, uri_i, key_i);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Iterator<MapperSource> getSources() {
		return new NodeTypeIterator(this, MapperSource.class);
	}

	@SuppressWarnings("unchecked")
	public XBRLDataSource getSourceForKey(String key_i) throws MapConfigurationFileException {
		XBRLDataSource ret_l;
		MapperSource ms_w;
		Iterator<MapperSource> iterator_l;

		ret_l = null;
		if (key_i != null) {
			iterator_l = (Iterator<MapperSource>) (Iterator<?>) GeneralIterable.asIterator(getSources()).iterator();
			while (iterator_l.hasNext()) {
				ms_w = iterator_l.next();
				if (key_i.equals(ms_w.getSourceKey())) {
					ret_l = ms_w.getSource();
					break;
				}
			}
		}
		
		return ret_l;
	}

	@SuppressWarnings("unchecked")
	public String getKeyForSource(XBRLDataSource source_i) throws MapConfigurationFileException {
		String ret_l;
		MapperSource ms_w;
		Iterator<MapperSource> i_l;
		
		ret_l = null;
		i_l = (Iterator<MapperSource>) (Iterator<?>) GeneralIterable.asIterator(getSources()).iterator();
		while (i_l.hasNext()) {
			ms_w = i_l.next();
			// Sources are matched by identity, not equals; the first matching child's key is
			// returned, or null if none matches.
			if (source_i == ms_w.getSource()) {
				ret_l = ms_w.getSourceKey();
				break;
			}
		}
		
		return ret_l;
	}
	
	@SuppressWarnings("unchecked")
	public Set<String> getSourceKeys() {
		Set<String> ret_l;
		Iterator<MapperSource> i_l;
		
		ret_l = new HashSet<String>();
		i_l = (Iterator<MapperSource>) (Iterator<?>) GeneralIterable.asIterator(getSources()).iterator();
		while (i_l.hasNext()) {
			ret_l.add(i_l.next().getSourceKey());
		}
		
		return ret_l;
	}
}
