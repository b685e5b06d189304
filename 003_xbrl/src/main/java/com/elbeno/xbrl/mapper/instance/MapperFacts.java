/*
 * Holds the top-level facts of a mapping instance in three views that must stay in step: the
 * ordered list vFacts, the map hsFacts keyed by map identifier, and factsContent, which backs the
 * XML children. Registering a fact also pulls its source, section, context and unit into the
 * MapperBase. If the base keeps the context or unit under another id, the fact is rebound to the
 * base's object. recursiveReadFacts and processAddNodeFact walk facts read from a document tree:
 * they rewrite context and unit refs, set aside facts with duplicate map identifiers for renaming,
 * and recurse into sub-facts.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.HasMapperFacts;
import com.elbeno.xbrl.mapper.ListMapperFacts;
import com.elbeno.xbrl.mapper.MapConfigurationFileException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.mapper.MapperBase;
import com.elbeno.xbrl.mapper.MapperWarningMessage;
import com.elbeno.xbrl.mapper.source.XBRLDataSource;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.FastXMLFragmentContent;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MapperFacts extends XMLFragment implements HasMapperFacts {

	private static final long serialVersionUID = -894416631473177984L;

	private static Logger log = LogManager.getLogger(MapperFacts.class);

	public static final QName mapperFactsQName = new QName(MapNamespaceResolver.mapperNs4, "facts");

	/**
	 * Set by the constructor and used whenever a fact is registered or read. Not serialized.
	 */
	private transient MapperBase mapperBase;

	private transient ListMapperFacts vFacts = new ListMapperFacts();

	/**
	 * Holds only facts with a non-empty map identifier. A later put with the same identifier
	 * replaces the earlier fact.
	 */
	private Map<String, MapperFact> hsFacts = new HashMap<String, MapperFact>();

	/**
	 * Created by the constructor through createContainers and nulled by clear.
	 */
	private transient FastXMLFragmentContent<MapperFact> factsContent;

	/**
	 * Empties and nulls each of the three views, then clears the fragment. The null guards let a
	 * repeated call skip the views.
	 */
	@Override
	public void clear() throws Throwable {
		if (factsContent != null) {
			factsContent.clear();
			factsContent = null;
		}

		if (hsFacts != null) {
			hsFacts.clear();
			hsFacts = null;
		}

		if (vFacts != null) {
			vFacts.clear();
			vFacts = null;
		}

		super.clear();

	}

	public MapperFacts(DTSContainer container, MapperBase mapperBase) {
		super(container, mapperFactsQName);

		this.mapperBase = mapperBase;

		createContainers();
	}

	private void createContainers() {

		factsContent = new FastXMLFragmentContent<MapperFact>(this, null, true);

	}

	/**
	 * The value comes from a fixed string, so every MapperFacts hashes the same whatever facts it
	 * holds. It is computed once and then cached.
	 */
	@Override
	public synchronized int hashCode() {

		if (cachedHash != null) {
			return cachedHash;
		}

		// Fixed hash derived from the element's path
		cachedHash = "//xbrlMap/instance/facts".hashCode();

		bChangeHashEnabled = true;

		return cachedHash;
	}

	@Override
	public void addFact(MapperFact mapperFact) throws MapConfigurationFileException {

		if (vFacts.contains(mapperFact)) {
			return;
		}

		vFacts.add(mapperFact);

		registerFact(mapperFact);

		factsContent.add(mapperFact);

	}

	@Override
	public void addFact(MapperFact mapperFact, Map<MapperContext, MapperContext> hsNewMapperContexts)
			throws MapConfigurationFileException {

		if (vFacts.contains(mapperFact)) {
			return;
		}

		vFacts.add(mapperFact);

		registerFact(mapperFact, hsNewMapperContexts);

		factsContent.add(mapperFact);

	}


	@Override
	public void addFactAt(MapperFact mapperFact, int index) throws MapConfigurationFileException {

		if (vFacts.contains(mapperFact)) {
			return;
		}

		vFacts.add(index, mapperFact);

		registerFact(mapperFact);

		factsContent.add(mapperFact, index);

	}


	/**
	 * Flushes any pending batch before removing. The fact is removed from all three views. The
	 * element deletes itself only when at least one removal succeeded and no children remain.
	 */
	@Override
	public void delFact(MapperFact mapperFact) {

		commitBatch();

		boolean blnDel = vFacts.remove(mapperFact);

		unregisterFact(mapperFact);

		blnDel |= factsContent.remove(mapperFact);

		if (blnDel && getNumberOfChildren() == 0) {
			this.delete();
		}

	}

	@Override
	public Iterator<MapperFact> getChildrenFacts() {
		return vFacts.iterator();
	}

	@Override
	public int getChildrenFactsCount() {
		return vFacts.size();
	}

	@Override
	public HasMapperFacts getMapperParent() {
		return this;
	}

	@Override
	public void registerFact(MapperFact mapperFact) throws MapConfigurationFileException {

		// Only facts with a map identifier are registered

		String mapId = mapperFact.getMapIdentifier();

		if (mapId != null && !mapId.isEmpty()) {
			hsFacts.put(mapId, mapperFact);

			// add source if necessary

			XBRLDataSource source = mapperFact.getSource();

			if (source != null) {
				if (mapperBase.getKeyForSource(source) == null) {
					mapperBase.addSource(source);
				}
			}

			// Ensure section Id in base

			MapperSection mapperSection = mapperFact.getSection();

			if (mapperSection != null) {
				String sectionId = mapperSection.getId();

				MapperSection readSection = mapperBase.getSectionForKey(sectionId);

				// The section is re-added when the base lacks its id or holds a different section
				// under that id.
				if (readSection == null || !mapperSection.equals(readSection)) {
					mapperBase.addSection(mapperSection);
				}

			}

			// check on any new contexts

			MapperContext mapperContext = mapperFact.getContext();

			if (mapperContext != null) {
				// The base returns the id under which it keeps the context. For example, if the
				// fact's context is "c5" and the base returns "c1", the fact is rebound to the
				// base's "c1" context.
				String newContextKeyId = mapperBase.addContext(mapperContext);

				if (!newContextKeyId.equals(mapperContext.getId())) {

					MapperContext newMapperContext = mapperBase.getContextById(newContextKeyId);

					mapperFact.setContext(newMapperContext);
				}
			}

			// check on any new units

			XBRLUnit unit = mapperFact.getUnit();

			if (unit != null) {
				// Works like the context case: when the returned unit id differs, the fact takes
				// the base's unit.
				String newUnitKeyId = mapperBase.addUnit(unit, null);

				if (!newUnitKeyId.equals(unit.getId())) {
					XBRLUnit newUnit = mapperBase.getUnitById(newUnitKeyId);

					mapperFact.setUnit(newUnit);
				}
			}
		}

	}

	/**
	 * Identical to the single-argument form, except that the context goes to the base together
	 * with the map of new contexts.
	 */
	@Override
	public void registerFact(MapperFact mapperFact, Map<MapperContext, MapperContext> newMapperContexts)
			throws MapConfigurationFileException {

		// Only facts with a map identifier are registered

		String mapId = mapperFact.getMapIdentifier();

		if (mapId != null && !mapId.isEmpty()) {
			hsFacts.put(mapId, mapperFact);

			// add source if necessary

			XBRLDataSource source = mapperFact.getSource();

			if (source != null) {
				if (mapperBase.getKeyForSource(source) == null) {
					mapperBase.addSource(source);
				}
			}

			// Ensure section Id in base

			MapperSection mapperSection = mapperFact.getSection();

			if (mapperSection != null) {
				String sectionId = mapperSection.getId();

				MapperSection readSection = mapperBase.getSectionForKey(sectionId);

				if (readSection == null || !mapperSection.equals(readSection)) {
					mapperBase.addSection(mapperSection);
				}

			}

			// check on any new contexts

			MapperContext mapperContext = mapperFact.getContext();

			if (mapperContext != null) {
				String newContextKeyId = mapperBase.addContext(mapperContext, newMapperContexts);

				if (!newContextKeyId.equals(mapperContext.getId())) {

					MapperContext newMapperContext = mapperBase.getContextById(newContextKeyId);

					mapperFact.setContext(newMapperContext);
				}
			}

			// check on any new units

			XBRLUnit unit = mapperFact.getUnit();

			if (unit != null) {
				String newUnitKeyId = mapperBase.addUnit(unit, null);

				if (!newUnitKeyId.equals(unit.getId())) {
					XBRLUnit newUnit = mapperBase.getUnitById(newUnitKeyId);

					mapperFact.setUnit(newUnit);
				}
			}
		}

	}


	/**
	 * Only clears the identifier map. Facts without an identifier were never put there, so nothing
	 * happens for them.
	 */
	@Override
	public void unregisterFact(MapperFact mapperFact) {

		String mapId = mapperFact.getMapIdentifier();

		if (mapId != null && !mapId.isEmpty()) {
			hsFacts.remove(mapId);
		}

	}

	/**
	 * Returns the live list. Adding to it directly skips registration and factsContent.
	 */
	public List<MapperFact> getFactsList() {
		return vFacts;
	}

	/**
	 * The HashMap key set is a live view, so removing from it also removes facts from the map.
	 */
	public Set<String> getMapIdentifiersSet() {
		return hsFacts.keySet();
	}

	public Map<String, MapperFact> getFactsMap() {
		return hsFacts;
	}

	public MapperFact getFactFromMapIdentifier(String mapId) {
		return hsFacts.get(mapId);
	}


	/**
	 * Each node in the sequence must wrap a MapperFact. A fact whose map identifier is already in
	 * hsFacts triggers a warning and is queued in vDuplicateIdentifierNodes with newMapId set; it
	 * is not processed now, and neither are its sub-facts. Other facts are recorded, if they have
	 * an identifier, and processed at once.
	 */
	public void recursiveReadFacts(XdmValue xdmValue, List<MapperFact> vFactParent, HasMapperFacts parent,
			List<ClsDataForNewNode> vDuplicateIdentifierNodes, Map<String, String> contextRefsHastaNew,
			Map<String, String> unitRefsHastaNew) throws MapConfigurationFileException {

		// Facts in this section

		XdmSequenceIterator itXdmFacts = xdmValue.iterator();

		while (itXdmFacts.hasNext()) {
			XdmNode xdmFact = (XdmNode) itXdmFacts.next();

			MapperFact curMapFact = (MapperFact) xdmFact.getUnderlyingNode();

			String mapId = curMapFact.getMapIdentifier();

			// check on any Context or Units that are not available because imported file has a new identifier
			// for an existing context or unit

			String oldContextRef = curMapFact.getContextRef();

			// A ref is rewritten only when the map has an entry for it. For example, with "ctx2"
			// mapped to "ctx7", the fact now refers to "ctx7"; unmapped refs stay as they are.
			if (oldContextRef != null) {
				String newContextRef = contextRefsHastaNew.get(oldContextRef);

				if (newContextRef != null) {
					curMapFact.setContextRef(newContextRef);
				}
			}

			String oldUnitRef = curMapFact.getUnitRef();

			if (oldUnitRef != null) {
				String newUnitRef = unitRefsHastaNew.get(oldUnitRef);

				if (newUnitRef != null) {
					curMapFact.setUnitRef(newUnitRef);
				}

			}

			ClsDataForNewNode dataForNewNode = new ClsDataForNewNode();
			dataForNewNode.factMap = curMapFact;
			dataForNewNode.mapIdentifier = mapId;
			dataForNewNode.vDuplicateIdentifierNodes = vDuplicateIdentifierNodes;
			dataForNewNode.facts = vFactParent;
			dataForNewNode.newMapId = false;

			boolean blnCreateNode = true;

			if (mapId != null && !mapId.isEmpty()) {
				if (hsFacts.containsKey(mapId)) {
					MapperWarningMessage warning = new MapperWarningMessage(
							"Map identifier '" + mapId + "' is a duplicate. "
									+ "a new unique Map Identifier will be assigned. Review mappings.");
					mapperBase.addWarning(warning);
					log.info(warning.getMessage());

					vDuplicateIdentifierNodes.add(dataForNewNode);
					dataForNewNode.newMapId = true;
					blnCreateNode = false;

				} else {
					hsFacts.put(mapId, curMapFact);
				}

			}

			if (blnCreateNode) {
				processAddNodeFact(dataForNewNode, contextRefsHastaNew, unitRefsHastaNew);
			}

		}

	}

	/**
	 * Resolves the context and unit through the base and checks that the concept exists in the
	 * DTS. For queued duplicates it obtains and reports a new identifier. Items must have a
	 * context and numeric items a unit. The fact is then appended to its parent's list, its
	 * section is resolved, and its sub-facts are read recursively. Returns the processed fact.
	 */
	public MapperFact processAddNodeFact(ClsDataForNewNode dataForNewNode, Map<String, String> contextRefsHastaNew,
			Map<String, String> unitRefsHastaNew) throws MapConfigurationFileException {

		MapperContext context = mapperBase.getContextById(dataForNewNode.factMap.getContextRef());

		QName conceptQName = dataForNewNode.factMap.getConcept();

		XMLElementDefinition xmlElementDefinition = null;

		if (conceptQName != null) {
			xmlElementDefinition = getContainer().getConcept(conceptQName);

			// A null result also fails instanceof, so a concept missing from the DTS throws. A
			// fact with no concept skips this check and the item checks below.
			if (!(xmlElementDefinition instanceof XMLElementDefinition)) {
				throw new MapConfigurationFileException("The concept " + conceptQName + " is not defined in the DTS");
			}
		}


		XBRLUnit unit = null;

		String unitRef = dataForNewNode.factMap.getUnitRef();

		if (unitRef != null) {
			unit = mapperBase.getUnitById(unitRef);
		}

		// Taken for queued duplicates. The new identifier is stored only in dataForNewNode and
		// also goes into the warning next to the old one.
		if (dataForNewNode.newMapId) {

			StringBuilder strBld = new StringBuilder();

			strBld.append("Duplicate Map Identifier '");
			strBld.append(dataForNewNode.mapIdentifier);
			strBld.append("' is now '");
			dataForNewNode.mapIdentifier = mapperBase.getNewMapIdentifier(xmlElementDefinition);
			strBld.append(dataForNewNode.mapIdentifier);
			strBld.append("'");

			MapperWarningMessage mapWarning = new MapperWarningMessage(strBld.toString());
			mapperBase.addWarning(mapWarning);

		}

		// Non-item concepts skip the context and unit checks.
		if (xmlElementDefinition instanceof XBRLItem) {

			if (context == null) {
				throw new MapConfigurationFileException(
						"MapIdentifier: " + dataForNewNode.mapIdentifier + " concept is missing context");
			}

			if (((XBRLItem) xmlElementDefinition).isNumeric()) {
				if (unit == null) {
					throw new MapConfigurationFileException(
							"MapIdentifier: " + dataForNewNode.mapIdentifier + " concept is missing unit");
				}
			}

		}

		// The fact is appended before its section is resolved, so a missing section throws after
		// the fact is already in the parent list.
		dataForNewNode.facts.add(dataForNewNode.factMap);

		String sectionRef = dataForNewNode.factMap.getSectionRef();

		if (sectionRef != null) {
			MapperSection mapperSection = mapperBase.getSectionForKey(sectionRef);

			if (mapperSection == null) {
				throw new MapConfigurationFileException("On fact with map identifier '" + dataForNewNode.mapIdentifier
						+ "' the section reference '" + sectionRef + "' cannot be found");
			}

			dataForNewNode.factMap.setSection(mapperSection);
		}

		// process the sub facts of this fact the same way

		recursiveReadFacts(dataForNewNode.factMap.getSubFacts(), dataForNewNode.factMap.getVFacts(), dataForNewNode.factMap,
				dataForNewNode.vDuplicateIdentifierNodes, contextRefsHastaNew, unitRefsHastaNew);

		return dataForNewNode.factMap;
	}


	/**
	 * Adds the fact to the XML content index only when it is not already there. vFacts and hsFacts
	 * are left untouched.
	 */
	@Override
	public void addChildToIndex(MapperFact mapperFact) {

		if (!factsContent.childExists(mapperFact)) {

			factsContent.addIndex(mapperFact);

		}

	}

}
