/*
 * Holds the parts of a mapping document (the DTS file list, the instance, the data sources and the
 * keys) and sends edits on units, contexts, facts, sections and sources to the right part. Units,
 * contexts and facts are not kept in fields. Each lookup scans the instance's children for the
 * first node of the wanted class, creates one on demand, and drops it when its last child is
 * removed. setInstance must run before any unit, context, fact or section call, because all of
 * them dereference mapperInstance.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapConfigurationFileException;
import com.elbeno.xbrl.mapper.MapperBase;
import com.elbeno.xbrl.mapper.source.XBRLDataSource;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLUnit;

import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class MapperDoc {

	private MapperDts mapperDts = null;

	private MapperInstance mapperInstance = null;

	private MapperDataSources mapperDataSources = null;

	private MapperKeys mapperKeys = null;

	private XMLDocumentImpl xmlDocumentImpl;

	/**
	 * Only stored and returned here. Nothing in this class reads it.
	 */
	private URI uriOfConfigFile = null;

	private MapperBase mapperBase = null;

	private DTSContainer dts;

	public MapperDoc(DTSContainer dts, MapperBase mapperBase, XMLDocumentImpl xmlDocumentImpl) {

		this.dts = dts;

		this.mapperBase = mapperBase;

		// Links the base back to this document inside the constructor, so the link is in place
		// before any other method can run.
		this.mapperBase.setMapperDoc(this);

		setXMLDocumentImpl(xmlDocumentImpl);
	}

	/**
	 * Creates the units container the first time a unit is added.
	 */
	public void addUnit(XBRLUnit unit) {

		MapperUnits mapperUnits = this.getOrCreateMapperUnits();

		mapperUnits.addChild(unit);

	}

	/**
	 * Does nothing when no units container exists. Once the last unit is removed, the container
	 * itself is detached from the instance, so no empty element is left behind.
	 */
	public void delUnit(XBRLUnit unit) {

		MapperUnits mapperUnits = this.getMapperUnits();

		if (mapperUnits == null) {
			return;
		}

		mapperUnits.removeChild(unit);

		if (mapperUnits.isEmpty()) {
			mapperInstance.removeChild(mapperUnits);
		}

	}

	public DTSContainer getContainer() {
		return dts;
	}

	public MapperDataSources getDataSources() {

		return mapperDataSources;
	}

	public MapperKeys getKeys() {

		return mapperKeys;
	}

	public MapperDts getDts() {
		return mapperDts;
	}

	public XMLDocumentImpl getXMLDocumentImpl() {
		return xmlDocumentImpl;
	}

	public void setDts(MapperDts mapperDts) {
		this.mapperDts = mapperDts;
	}

	/**
	 * Unlike the contexts and facts variants, no add call attaches the new container here. It is
	 * only built with the instance as its argument.
	 */
	private MapperUnits getOrCreateMapperUnits() {
		MapperUnits mapperUnits = getMapperUnits();

		if (mapperUnits == null) {
			mapperUnits = new MapperUnits(mapperInstance);
		}

		return mapperUnits;
	}

	/**
	 * Returns the first MapperUnits child of the instance, or null. Any later MapperUnits children
	 * are never seen.
	 */
	private MapperUnits getMapperUnits() {
		Iterator<XMLFragment> ite = new XMLFragment.NodeTypeIterator(mapperInstance, MapperUnits.class);

		if (ite.hasNext()) {
			return (MapperUnits) ite.next();
		}

		return null;
	}

	/**
	 * The new container is attached with addContexts, so the next getMapperContexts scan finds it
	 * and does not build a second one.
	 */
	private MapperContexts getOrCreateMapperContexts() {
		MapperContexts mapperContexts = getMapperContexts();

		if (mapperContexts == null) {
			mapperContexts = new MapperContexts(dts);

			mapperInstance.addContexts(mapperContexts);
		}

		return mapperContexts;
	}

	private MapperContexts getMapperContexts() {

		Iterator<XMLFragment> ite = new XMLFragment.NodeTypeIterator(mapperInstance, MapperContexts.class);

		if (ite.hasNext()) {
			return (MapperContexts) ite.next();
		}

		return null;
	}

	/**
	 * Flushes pending batches, contexts first and then facts. Each step is skipped when its
	 * container does not exist.
	 */
	public void commit() {
		MapperContexts mapperContexts = getMapperContexts();

		if (mapperContexts != null) {
			mapperContexts.commitBatch();
		}

		MapperFacts mapperFacts = this.getFacts();
		if (mapperFacts != null) {
			mapperFacts.commitBatch();
		}

	}

	public MapperFacts getFacts() {
		Iterator<XMLFragment> ite = new XMLFragment.NodeTypeIterator(mapperInstance, MapperFacts.class);

		if (ite.hasNext()) {
			return (MapperFacts) ite.next();
		}

		return null;

	}

	/**
	 * The new facts container shares this document's MapperBase, so registering a fact can add
	 * that fact's source, section, context and unit to the base.
	 */
	public MapperFacts getOrCreateMapperFacts() {
		MapperFacts mapperFacts = this.getFacts();

		if (mapperFacts == null) {
			mapperFacts = new MapperFacts(mapperInstance.getContainer(), mapperBase);

			mapperInstance.addFacts(mapperFacts);
		}

		return mapperFacts;
	}

	public MapperRootNode getRootNode() {
		return (MapperRootNode) xmlDocumentImpl.getDocumentElement();
	}

	public void setRootNode(MapperRootNode mapperRootNode) {
		xmlDocumentImpl.setDocumentElement(mapperRootNode);
	}

	/**
	 * Returns null when no contexts container exists yet. setScheme, by contrast, creates one.
	 */
	public String getScheme() {

		MapperContexts mapperContexts = getMapperContexts();

		if (mapperContexts == null) {
			return null;
		}

		return mapperContexts.getScheme();

	}

	public String getCompany() {

		MapperContexts mapperContexts = getMapperContexts();

		if (mapperContexts == null) {
			return null;
		}

		return mapperContexts.getCompany();

	}

	public void setInstance(MapperInstance mapperInstance) {
		this.mapperInstance = mapperInstance;
	}

	public MapperInstance getInstance() {
		return mapperInstance;
	}

	public void addSection(MapperSection mapperSection) {
		mapperInstance.addSection(mapperSection);
	}

	public void delSection(MapperSection mapperSection) {
		mapperInstance.delSection(mapperSection);
	}

	/**
	 * Delegates to the data sources element, so setDataSources must have been called first or this
	 * throws NullPointerException.
	 */
	public void addSource(XBRLDataSource source, URI urifile, String label) {
		mapperDataSources.addSource(source, urifile, label);
	}

	/**
	 * Creates the keys element lazily and inserts it into the root node right after the data
	 * sources element, or at index 0 when there is none. For example, data sources at sibling
	 * position 2 puts the keys at position 3. Later calls reuse the existing element.
	 */
	public void addKey(List<QName> lstUsing, String conceptForKey) {
		if (mapperKeys == null) {

			int newPosition = 0;

			if (mapperDataSources != null) {
				newPosition = mapperDataSources.getSiblingPosition() + 1;
			}

			mapperKeys = MapperKeys.make(getContainer());

			getRootNode().addChildAt(mapperKeys, newPosition);
		}

		mapperKeys.addKey(lstUsing, conceptForKey);
	}

	public void setDataSources(MapperDataSources mapperDataSources) {
		this.mapperDataSources = mapperDataSources;
	}

	public void setKeys(MapperKeys mapperKeys) {
		this.mapperKeys = mapperKeys;
	}

	public void setXMLDocumentImpl(XMLDocumentImpl xmlDocumentImpl) {
		this.xmlDocumentImpl = xmlDocumentImpl;
	}

	public void setUriOfConfigFile(URI uriOfConfigFile) {
		this.uriOfConfigFile = uriOfConfigFile;
	}

	public URI getUriOfConfigFile() {
		return uriOfConfigFile;
	}

	/**
	 * When the contexts container actually removed the context, every fact whose context ref is
	 * that context's id is deleted through the base. The emptiness check after that runs even when
	 * nothing was removed.
	 */
	public void delContext(MapperContext context) {
		MapperContexts mapperContexts = getMapperContexts();

		if (mapperContexts == null) {
			return;
		}

		boolean blnDel = mapperContexts.delContext(context);

		if (blnDel) {

			String contextId = context.getId();

			List<String> lstMapIdsForContext = mapperBase.getAllMapIdentifiersForContextRef(contextId);

			for (String mapId : lstMapIdsForContext) {
				MapperFact mapperFact = mapperBase.getFactFromMapIdentifier(mapId);

				mapperBase.delFact(mapperFact);
			}
		}

		if (mapperContexts.isEmpty()) {
			mapperInstance.removeChild(mapperContexts);
		}
	}

	public void addContext(MapperContext context) {
		getOrCreateMapperContexts().addContext(context);
	}

	public MapperBase getMapperBase() {
		return mapperBase;
	}

	public XBRLDataSource getSourceForKey(String key) throws MapConfigurationFileException {
		return mapperDataSources.getSourceForKey(key);
	}

	public String getKeyForSource(XBRLDataSource source) throws MapConfigurationFileException {
		return mapperDataSources.getKeyForSource(source);
	}

	public Set<String> getSourceKeys() {
		return mapperDataSources.getSourceKeys();
	}

	public Iterator<MapperSource> getSources() {
		return mapperDataSources.getSources();

	}

	/**
	 * Needs mapperKeys. Before the first addKey or setKeys it is null and this call throws.
	 */
	public Set<String> getKeysKeys() {
		return mapperKeys.getKeysKeys();
	}

	public MapperKey getKeyForKey(String newKey) {
		return mapperKeys.getKeyForKey(newKey);
	}

	public void setScheme(String scheme) {

		MapperContexts mapperContexts = getOrCreateMapperContexts();

		mapperContexts.setScheme(scheme);

	}

	public void setCompany(String company) {
		getOrCreateMapperContexts().setCompany(company);
	}

	public Collection<MapperSection> getSections() {
		return mapperInstance.getSections();
	}

	public MapperSection getSectionForKey(String Id) {
		return mapperInstance.getSectionForKey(Id);
	}

	/**
	 * Releases the instance, data sources, XML document and keys in that order and nulls each one,
	 * so a second call does nothing. dts, mapperDts and mapperBase are left as they are.
	 */
	public void clear() throws Throwable {
		if (mapperInstance != null) {
			mapperInstance.clear();
			mapperInstance = null;
		}

		if (mapperDataSources != null) {
			mapperDataSources.clear();
			mapperDataSources = null;
		}

		if (xmlDocumentImpl != null) {
			xmlDocumentImpl.clear();
			xmlDocumentImpl = null;
		}

		if (mapperKeys != null) {
			mapperKeys.clear();
			mapperKeys = null;
		}

	}

}
