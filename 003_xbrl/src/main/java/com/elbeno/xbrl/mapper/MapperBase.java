/*
 * Keeps the in-memory state of a mapping configuration on top of a MapperDoc, forwarding most
 * edits to it: facts, contexts, units, data sources, keys and sections. The MapperDoc must be
 * built with createEmptyMapperDoc or supplied with setMapperDoc before most calls. Contexts and
 * units are also kept in local id-keyed maps. Ids handed out for sources, contexts, units and map
 * identifiers are recorded in the shared allIds set, which each generator locks while it picks a
 * free name. Facts form a tree of items, tuples and groups that recursive helpers walk depth-first
 * to find, rewrite or regroup them; pack merges equal contexts and units and drops unused ones,
 * and checkDuplicates regroups facts sharing concept, context, parent and unit.
 */
package com.elbeno.xbrl.mapper;

import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.mapper.instance.MapperContext;
import com.elbeno.xbrl.mapper.instance.MapperDataSources;
import com.elbeno.xbrl.mapper.instance.MapperDoc;
import com.elbeno.xbrl.mapper.instance.MapperDts;
import com.elbeno.xbrl.mapper.instance.MapperFact;
import com.elbeno.xbrl.mapper.instance.MapperFacts;
import com.elbeno.xbrl.mapper.instance.MapperInstance;
import com.elbeno.xbrl.mapper.instance.MapperKey;
import com.elbeno.xbrl.mapper.instance.MapperKeys;
import com.elbeno.xbrl.mapper.instance.MapperRootNode;
import com.elbeno.xbrl.mapper.instance.MapperSection;
import com.elbeno.xbrl.mapper.source.XBRLDataSource;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.EmptyCollection;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class MapperBase {

  private static Logger log = LogManager.getLogger(com.elbeno.xbrl.mapper.MapperBase.class);

  /**
   * Ids known to be in use, fed through addMapperId by callers and by the source, context, unit
   * and map identifier generators, which skip any name found here. Code that reads or changes it
   * synchronizes on the set itself.
   */
  protected Set<String> allIds = new HashSet<String>();
  /**
   * Contexts registered through addContext, keyed by the id they were stored under; delContext and
   * pack remove entries by the context's id.
   */
  protected Map<String, MapperContext> htContexts = new HashMap<String, MapperContext>();
  /**
   * Units registered through addUnit, keyed by the id they were stored under; delUnit and pack
   * remove entries by the unit's id.
   */
  protected Map<String, XBRLUnit> htUnits = new HashMap<String, XBRLUnit>();
  protected MapperDoc mapperDoc = null;

  /**
   * Next numeric suffix tried by getNewSourceKey, and below it the one for getNewKeyKey; they only
   * grow, so a freed name is not tried again by these generators.
   */
  private int sourceCount = 0;
  private int keyCount = 0;

  /**
   * Warnings collected through addWarning; clear sets this list to null.
   */
  protected List<MapperWarningMessage> vWarnings = new LinkedList<MapperWarningMessage>();

  /**
   * Add a new fact to this instance mapper.
   *
   * @param fact The fact that is to be added.
   * @throws MapConfigurationFileException
   */
  public void addFact(final MapperFact fact) throws MapConfigurationFileException {
    // getOrCreateMapperFacts creates the facts container on first use, so adding needs no setup
    // step, unlike delFact, which does nothing when no container exists.
    getMapperDoc().getOrCreateMapperFacts().addFact(fact);
  }

  public void addFact(final MapperFact fact, final Map<MapperContext, MapperContext> htHasContexts) throws MapConfigurationFileException {
    getMapperDoc().getOrCreateMapperFacts().addFact(fact, htHasContexts);
  }

  public void addFactAt(final MapperFact fact, final int index) throws MapConfigurationFileException {
    getMapperDoc().getOrCreateMapperFacts().addFactAt(fact, index);
  }

  public void delFact(final MapperFact fact) {
    final MapperFacts mapperFacts = getMapperDoc().getFacts();
    // With no facts container no fact can be present, so there is nothing to remove.
    if (mapperFacts == null) {
      return;
    }
    mapperFacts.delFact(fact);
  }

  public abstract MapVersion getVersion();

  public String getScheme() {
    return getMapperDoc().getScheme();
  }

  public void setScheme(final String scheme) {
    getMapperDoc().setScheme(scheme);
  }

  public String getCompany() {
    return getMapperDoc().getCompany();
  }

  public void setCompany(final String company) {
    getMapperDoc().setCompany(company);
  }

  /**
   * Replaces any current MapperDoc with a new one over an empty DTS container. The root node is
   * built first because the data sources, keys and instance nodes are created under it, and the
   * DTS mapping node is created under the instance.
   */
  public void createEmptyMapperDoc(final String scheme, final String company) {
    DTSContainer dts = null;
    try {
      dts = DTSContainer.newEmptyContainer();
    } catch (final LicenseVerificationException e) {
      throw new RuntimeException("License problem", e);
    }

    final MapperRootNode rootNode = new MapperRootNode(dts);
    final MapperDataSources dataSources = new MapperDataSources(rootNode);
    final MapperKeys keys = new MapperKeys(rootNode);
    final MapperInstance instance = new MapperInstance(rootNode);
    final MapperDts dtsMapping = new MapperDts(instance);

    // The XML document is built from the root node's configuration, so the root node has to exist
    // before the MapperDoc.
    mapperDoc = new MapperDoc(dts, this, new XMLDocumentImpl(rootNode.getConfiguration()));
    mapperDoc.setRootNode(rootNode);
    mapperDoc.setDataSources(dataSources);
    mapperDoc.setKeys(keys);
    mapperDoc.setInstance(instance);
    mapperDoc.setDts(dtsMapping);
    mapperDoc.setScheme(scheme);
    mapperDoc.setCompany(company);
  }

  public MapperDoc getMapperDoc() {
    return mapperDoc;
  }

  public void setMapperDoc(final MapperDoc mapperDoc) {
    this.mapperDoc = mapperDoc;
  }

  public String getKeyForSource(final XBRLDataSource xbrlDataSource) throws MapConfigurationFileException {
    return getMapperDoc().getKeyForSource(xbrlDataSource);
  }

  public void addMapperId(final String id) {
    // Synchronized blocks are reentrant, so the generators below can call this while already
    // holding the allIds lock.
    synchronized (allIds) {
      allIds.add(id);
    }
  }

  /**
   * Tries source0, source1 and so on from the persistent counter, skipping names already in
   * allIds, and records the chosen one. Example: counter 0 and allIds holding source0 gives
   * source1 and leaves the counter at 2. The lock covers both the test and the insert, so two
   * calls that lock allIds cannot pick the same name.
   */
  private String getNewSourceKey() {
    String candidateKey = null;
    synchronized (allIds) {
      do {
        candidateKey = "source" + this.sourceCount;
        this.sourceCount++;
      } while (allIds.contains(candidateKey));
      addMapperId(candidateKey);
    }
    return candidateKey;
  }

  /**
   * Same scheme as getNewSourceKey with the key prefix and its own counter: names found in allIds
   * are skipped. Example: key0 taken and counter 0 gives key1.
   */
  private String getNewKeyKey() {
    String candidateKey = null;
    synchronized (allIds) {
      do {
        candidateKey = "key" + this.keyCount;
        this.keyCount++;
      } while (allIds.contains(candidateKey));
    }
    return candidateKey;
  }

  /**
   * Stores the source under a fresh sourceN key, passing the folder of the configuration file on
   * to MapperDoc.addSource. The key is returned so the caller can refer to the source later.
   */
  public String addSource(final XBRLDataSource source) {
    final String key = getNewSourceKey();
    final URI docFolder = getMapperDoc().getUriOfConfigFile();
    getMapperDoc().addSource(source, docFolder, key);
    return key;
  }

  public void addSection(final MapperSection section) {
    getMapperDoc().addSection(section);
  }

  public void delSection(final MapperSection section) {
    getMapperDoc().delSection(section);
    // Clear the section from all facts that have it assigned
    final MapperFacts mapperFacts = getMapperDoc().getFacts();
    // Without a facts container no fact can still point at the removed section.
    if (mapperFacts == null) {
      return;
    }
    final Iterator<MapperFact> itFacts = mapperFacts.getChildrenFacts();
    clearSectionInFacts(itFacts, section);
  }

  /**
   * Walks the fact tree depth-first. Items and tuples lose their section when it equals the
   * removed one; tuples and groups are descended into, and a group's own section is not compared.
   */
  private void clearSectionInFacts(final Iterator<MapperFact> itFacts, final MapperSection section) {
    while (itFacts.hasNext()) {
      final MapperFact fact = itFacts.next();
      switch (fact.getType()) {
        case ITEM:
          if (section.equals(fact.getSection())) {
            fact.setSection(null);
          }
          break;
        case TUPLE:
          if (section.equals(fact.getSection())) {
            fact.setSection(null);
          }
          clearSectionInFacts(fact.getChildrenFacts(), section);
          break;
        case GROUP:
          clearSectionInFacts(fact.getChildrenFacts(), section);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Registers a key built from the given property names under a new keyN name and returns that
   * name.
   */
  public String addKey(final List<QName> properties) {
    final String key = getNewKeyKey();
    getMapperDoc().addKey(properties, key);
    return key;
  }

  /**
   * Returns the live values view of the context map, so later additions and removals show through
   * it; the null check covers the state left by clear.
   */
  public Collection<MapperContext> getContexts() {
    if (htContexts != null) {
      return htContexts.values();
    }
    return new EmptyCollection();
  }

  public Iterator<String> getContextsKeys() {
    if (htContexts != null) {
      return htContexts.keySet().iterator();
    }
    return new EmptyCollection().iterator();
  }

  public MapperContext getContextById(final String refId) {
    // A null id and a cleared mapper both give null rather than an exception.
    if (refId == null) {
      return null;
    }
    if (htContexts != null) {
      return htContexts.get(refId);
    }
    return null;
  }

  public XBRLUnit getUnitById(final String refId) {
    if (refId == null) {
      return null;
    }
    if (htUnits != null) {
      return htUnits.get(refId);
    }
    return null;
  }

  public Collection<MapperSection> getSections() {
    return getMapperDoc().getSections();
  }

  public MapperSection getSectionForKey(final String sectionKey) {
    return getMapperDoc().getSectionForKey(sectionKey);
  }

  public String addUnit(final XBRLUnit unit) {
    // With no forced id the unit is also added to the MapperDoc.
    return addUnit(unit, null);
  }

  /**
   * Reuses any registered unit equal to the given one and returns its id, so equal units share one
   * id; the scan is linear over htUnits. Otherwise it takes the unit's own or generated id and
   * retries with XMLFragment.generateId until the id is free in allIds. forceId is never used as
   * the id itself: it only skips setId when equal to the chosen id, and when non-null the unit is
   * kept in htUnits alone and not passed to the MapperDoc.
   */
  public String addUnit(XBRLUnit unit, final String forceId) {
    // Check to see if we can find an identical unit.
    for (final XBRLUnit oldUnit : this.htUnits.values()) {
      if (oldUnit.equals(unit)) {
        return oldUnit.getId();
      }
    }

    // Add unit
    String id = unit.getOrGenerateId();
    while (true) {
      boolean hasErr = false;
      try {
        synchronized (allIds) {
          if (allIds.contains(id)) {
            // A taken id is signalled as an exception only to reach the catch below, which draws a
            // new id and loops.
            throw new XBRLInconsistentDTSException(4, new Object[] { "(No document)", id, id });
          }
          addMapperId(id);
        }
        if ((forceId == null) || ((forceId != null) && (!forceId.equals(id)))) {
          unit.setId(id);
        }
      } catch (final RuntimeException | XBRLInconsistentDTSException re) {
        // Other runtime failures propagate; a RuntimeException whose cause is the inconsistent-DTS
        // exception counts as a taken id and leads to a retry.
        if (re instanceof RuntimeException) {
          if (!(re.getCause() instanceof XBRLInconsistentDTSException)) {
            throw (RuntimeException) re;
          }
        }
        id = XMLFragment.generateId();
        hasErr = true;
      }
      if (!hasErr) {
        break;
      }
    }
    // The unit is stored under the final id, which differs from its starting id when a clash
    // forced a new one.
    this.htUnits.put(id, unit);
    if (forceId == null) {
      getMapperDoc().addUnit(unit);
    }
    return id;
  }

  private void internalAddContext(final String id, final MapperContext context) {
    this.htContexts.put(id, context);
  }

  /**
   * Returns the id of a registered context that is the same object as, or equal to, the given one;
   * otherwise registers the context under a fresh id. A caller adding many contexts can pass
   * htHasContexts, a map of the present contexts keyed by themselves, so they are not copied into
   * a new map on each call; the new context is then added to that map too. When it is null, a
   * temporary map is built from htContexts. Id selection and forceId work as in addUnit.
   */
  public String addContext(final MapperContext context, final String forceId, final Map<MapperContext, MapperContext> htHasContexts) {

    // Fix up the context before it is compared with existing ones.
    context.fixUp();

    final boolean isLocallyManaged = htHasContexts == null;
    Map<MapperContext, MapperContext> htContexts1 = htHasContexts;
    try {
      if (htContexts1 == null) {
        htContexts1 = new HashMap<MapperContext, MapperContext>();

        for (final MapperContext oldContext : this.htContexts.values()) {
          // The very same object already registered returns its id at once.
          if (oldContext == context) {
            return oldContext.getOrGenerateId();
          }
          htContexts1.put(oldContext, oldContext);
        }
      }

      // Lookup uses MapperContext equality, so a different object describing the same context
      // returns the existing id. A caller's map is used as it stands: a context in htContexts but
      // missing from that map is not found.
      final MapperContext mapperContext = htContexts1.get(context);
      if (mapperContext != null) {
        return mapperContext.getOrGenerateId();
      }

      String id = context.getOrGenerateId();
      while (true) {
        boolean hasErr = false;
        try {
          synchronized (allIds) {
            if (allIds.contains(id)) {
              throw new XBRLInconsistentDTSException(4, new Object[] { "(No document)", id, id });
            }
            addMapperId(id);
          }
          if ((forceId == null) || ((forceId != null) && (!forceId.equals(id)))) {
            context.setId(id);
          }
        } catch (final RuntimeException | XBRLInconsistentDTSException re) {
          if (re instanceof RuntimeException) {
            if (!(re.getCause() instanceof XBRLInconsistentDTSException)) {
              throw (RuntimeException) re;
            }
          }
          id = XMLFragment.generateId();
          hasErr = true;
        }
        if (!hasErr) {
          break;
        }
      }
      // Only a caller-supplied map outlives this call, so only it needs the new entry.
      if (!isLocallyManaged) {
        htContexts1.put(context, context);
      }
      internalAddContext(id, context);
      // A forced id registers the context locally without adding it to the MapperDoc.
      if (forceId == null) {
        getMapperDoc().addContext(context);
      }
      return id;
    } finally {
      // The temporary map is emptied on every exit path, early returns included; a caller's map
      // keeps its entries.
      if (isLocallyManaged) {
        htContexts1.clear();
      }
    }
  }

  public String addContext(final MapperContext context) {
    return addContext(context, null, null);
  }

  public String addContext(final MapperContext context, final Map<MapperContext, MapperContext> htHasContexts) {
    return addContext(context, null, htHasContexts);
  }

  /**
   * Runs in passes. It collects the contexts and units used anywhere in the fact tree into maps
   * keyed by equality, and if distinct but equal objects were met it rewrites item facts to use
   * one of them. It then deletes registered contexts and units whose ids match none of the kept
   * ones. Progress is reported at 1, 25 (only when rewriting), 75 and 100 percent.
   */
  protected void pack(final DTSLoadingBarInterface resumeWindow) throws MapConfigurationFileException {

    if (resumeWindow != null) {
      resumeWindow.setMessage("Packaging XBRLT", "Remove unused data and simplifying contexts");
      resumeWindow.setValue(1.0F);
    }

    log.debug("pack start");

    // Pass 1 - Wipe out unused contexts
    log.debug("remove unused contexts");
    final Map<MapperContext, MapperContext> uniqueContexts = new HashMap<MapperContext, MapperContext>();
    final Map<XBRLUnit, XBRLUnit> uniqueUnits = new HashMap<XBRLUnit, XBRLUnit>();
    final MapperFacts mapperFacts = mapperDoc.getFacts();
    Map<String, MapperFact> factsMap = null;
    // With no facts container the map is empty, so no context or unit is kept and every registered
    // one is deleted below.
    if (mapperFacts == null) {
      factsMap = new HashMap<String, MapperFact>();
    } else {
      factsMap = mapperFacts.getFactsMap();
    }

    // recurseCollectData returns false when at least one equal but distinct pair was met; only
    // then do facts need rewriting.
    if (!recurseCollectData(factsMap.values(), uniqueContexts, uniqueUnits)) {
      if (resumeWindow != null) {
        resumeWindow.setMessage("Unique contexts: " + uniqueContexts.size() + " and units: " + uniqueUnits.size(), "Remove unused data and simplifying contexts");
        resumeWindow.setValue(25.0F);
      }
      recurseReassignData(factsMap.values(), uniqueContexts, uniqueUnits, mapperFacts);
    }

    if (resumeWindow != null) {
      resumeWindow.setValue(75.0F);
    }
    // Ids of the kept contexts decide what survives; every registered context whose id matches
    // none of them is deleted.
    final Set<String> existingIds = new HashSet<String>();

    for (final MapperContext context : uniqueContexts.values()) {
      existingIds.add(context.getId());
    }

    // Iterates over a copy because delContext removes entries from htContexts, which would
    // otherwise break the iteration.
    for (final MapperContext context : new LinkedList<MapperContext>(this.htContexts.values())) {
      if (!existingIds.contains(context.getId())) {
        delContext(context);
      }
    }

    // The same set is reused for the unit pass.
    existingIds.clear();

    for (final XBRLUnit unit : uniqueUnits.values()) {
      existingIds.add(unit.getId());
    }

    for (final XBRLUnit unit : new LinkedList<XBRLUnit>(this.htUnits.values())) {
      if (!existingIds.contains(unit.getId())) {
        delUnit(unit);
      }
    }
    if (resumeWindow != null) {
      resumeWindow.setMessage("pack done", null);
      resumeWindow.setValue(100.0F);
    }
    log.debug("pack end");
  }

  /**
   * Replaces item facts whose context or unit maps to a kept object with a different id. The fact
   * is removed from its parent, and a new item with the same source, map identifier, concept and
   * multi value, but the kept context and unit, is inserted at the same index. Tuples and groups
   * are descended into, with themselves as the parent.
   */
  private void recurseReassignData(final Collection<MapperFact> children, final Map<MapperContext, MapperContext> uniqueContexts, final Map<XBRLUnit, XBRLUnit> uniqueUnits, final HasMapperFacts parent)
      throws MapConfigurationFileException {
    int idx = 0;
    // A copy is iterated because facts are deleted from and inserted into the parent while
    // looping; idx counts positions in that copy, so the replacement lands where the old fact was.
    final List<MapperFact> localChildren = new LinkedList<MapperFact>(children);
    for (final MapperFact child : localChildren) {
      switch (child.getType()) {
        case ITEM:
          final MapperContext oldContext = child.getContext();
          final MapperContext newContext = uniqueContexts.get(oldContext);
          final XBRLUnit oldUnit = child.getUnit();
          XBRLUnit newUnit = null;
          if (oldUnit != null) {
            newUnit = uniqueUnits.get(oldUnit);
          }
          // Reassign the context if we find that the context or unit will have a different Id.
          if ((newContext != null) && (!oldContext.getId().equals(newContext.getId())) || (newUnit != null) && (newContext != null) && (!oldUnit.getId().equals(newUnit.getId()))) {
            final HasMapperFacts grandParent = child.getMapperParent();
            // A fact without a parent is left as it is.
            if (grandParent != null) {
              // Replace this fact with a new one.
              grandParent.delFact(child);
              final MapperFact newItem = new MapperFact(this, MapperFact.Type.ITEM);
              newItem.setSource(child.getSource());
              newItem.setContext(newContext);
              newItem.setMapIdentifier(child.getMapIdentifier());
              newItem.setConcept(child.getConcept());
              newItem.setUnit(newUnit);
              newItem.setMulti(child.getMulti());
              grandParent.addFactAt(newItem, idx);
            }
          }

          break;
        case TUPLE:
        case GROUP:
          recurseReassignData(child.getVFacts(), uniqueContexts, uniqueUnits, child);
          break;
        default:
          break;
      }
      idx++;
    }
  }

  /**
   * Puts every context and unit used in the subtree into the maps, each keyed by itself; put
   * leaves the last object met as the value, which becomes the kept one. Returns false if any put
   * replaced a different but equal object. Every fact's children are visited whatever its type.
   */
  private boolean recurseCollectData(final Collection<MapperFact> children, final Map<MapperContext, MapperContext> uniqueContexts, final Map<XBRLUnit, XBRLUnit> uniqueUnits) {
    boolean isUniq = true;
    for (final MapperFact child : children) {
      final MapperContext newContext = child.getContext();
      if (newContext != null) {
        final MapperContext oldContext = uniqueContexts.put(newContext, newContext);
        isUniq &= oldContext == null || oldContext == newContext;
      }
      final XBRLUnit newUnit = child.getUnit();
      if (newUnit != null) {
        final XBRLUnit oldUnit = uniqueUnits.put(newUnit, newUnit);
        isUniq &= oldUnit == null || oldUnit == newUnit;
      }
      isUniq &= recurseCollectData(child.getVFacts(), uniqueContexts, uniqueUnits);
    }
    return isUniq;
  }

  private void internalDelContext(final String id, final MapperContext context) {
    htContexts.remove(id);
  }

  /**
   * Removes the context from the MapperDoc and the id map, then frees its id in allIds so the
   * generators may hand it out again.
   */
  public void delContext(final MapperContext context) {
    final String id = context.getId();
    getMapperDoc().delContext(context);
    internalDelContext(id, context);

    synchronized (allIds) {
      allIds.remove(id);
    }
  }

  /**
   * Mirrors delContext for units: the id is read first, then dropped from htUnits, the MapperDoc
   * and allIds.
   */
  public void delUnit(final XBRLUnit unit) {
    final String id = unit.getId();
    htUnits.remove(id);
    getMapperDoc().delUnit(unit);

    synchronized (allIds) {
      allIds.remove(id);
    }
  }

  public String getNewMapIdentifier(final XMLElementDefinition element) {
    String MapId = null;
    // Holds the allIds lock because getIdentifier adds the chosen identifier to allIds; both the
    // existing map identifiers and allIds are checked.
    synchronized (allIds) {
      final MapperFacts mapperFacts = mapperDoc.getFacts();
      MapId = getIdentifier(element, mapperFacts == null ? new HashSet<String>() : mapperFacts.getMapIdentifiersSet(), this.allIds);
    }
    return MapId;
  }

  /**
   * Builds prefix_name from the prefix of the element's target namespace and its local name, then
   * appends numbers while the candidate is in either set, starting from the size of the second
   * set. Example: p_Assets taken and usedIds_2 holding 7 ids gives p_Assets7, or p_Assets8 if that
   * is taken too. The result is added only to usedIds_2.
   */
  protected static String getIdentifier(final XMLElementDefinition element, final Set<String> usedIds_1, final Set<String> usedIds_2) {
    String baseIdentifier = element.getPrefix(element.getParentDocument().getTargetNamespace()) + "_" + element.getName();
    int suffix = usedIds_2.size();
    String id = baseIdentifier;

    while (true) {
      if (!usedIds_1.contains(id) && !usedIds_2.contains(id)) {
        break;
      }
      id = baseIdentifier + suffix;
      suffix++;
    }

    usedIds_2.add(id);
    return id;
  }

  public Set<String> getSourceKeys() {
    return getMapperDoc().getSourceKeys();
  }

  public XBRLDataSource getSourceForKey(final String source) throws MapConfigurationFileException {
    return getMapperDoc().getSourceForKey(source);
  }

  public Set<String> getKeysKeys() {
    return getMapperDoc().getKeysKeys();
  }

  public MapperKey getKeyForKey(final String key) throws MapConfigurationFileException {
    return getMapperDoc().getKeyForKey(key);
  }

  public Set<String> getUnitKeys() {
    // Returns the live key set of htUnits; after clear, the empty key set of a new map is
    // returned.
    if (this.htUnits == null) {
      return new HashMap().keySet();
    }
    return this.htUnits.keySet();
  }

  public XBRLUnit getUnitForKey(final String unitKey) {
    return this.htUnits.get(unitKey);
  }

  /**
   * Finds only the first fact for the concept, depth-first, with each fact checked before its
   * children.
   */
  public String getMapIdentifierForElement(final QName qname) {
    final MapperFacts mapperFacts = mapperDoc.getFacts();
    return recurseGetMapIdentifierForElement(qname, mapperFacts == null ? new LinkedList<MapperFact>() : mapperFacts.getFactsList());
  }

  private String recurseGetMapIdentifierForElement(final QName qname, final List<MapperFact> mapperFacts2) {
    if (mapperFacts2 == null) {
      return null;
    }
    final Iterator<MapperFact> itMapperFacts2 = mapperFacts2.iterator();
    while (itMapperFacts2 != null && itMapperFacts2.hasNext()) {
      final MapperFact mapperFact2 = itMapperFacts2.next();
      if (qname.equals(mapperFact2.getConcept())) {
        return mapperFact2.getMapIdentifier();
      }
      final String recVal = recurseGetMapIdentifierForElement(qname, mapperFact2.getVFacts());
      if (recVal != null) {
        return recVal;
      }
    }
    return null;
  }

  /**
   * Collects the identifiers of every fact with the concept at any depth, each parent before its
   * children.
   */
  public List<String> getAllMapIdentifiersForElement(final QName qname) {
    final List<String> mapIdentifiers = new LinkedList<String>();
    final MapperFacts mapperFacts = mapperDoc.getFacts();
    if (mapperFacts != null) {
      recurseAddAllMapIdentifiersForElement(mapperFacts.getFactsList(), qname, mapIdentifiers);
    }
    return mapIdentifiers;
  }

  private void recurseAddAllMapIdentifiersForElement(final List<MapperFact> mapperFacts2, final QName qname, final List<String> mapIdentifiers) {
    if (mapperFacts2 == null) {
      return;
    }
    for (final MapperFact mapperFact2 : mapperFacts2) {
      if (qname.equals(mapperFact2.getConcept())) {
        mapIdentifiers.add(mapperFact2.getMapIdentifier());
      }
      recurseAddAllMapIdentifiersForElement(mapperFact2.getVFacts(), qname, mapIdentifiers);
    }
  }

  public List<MapperFact> getAllFactsForElement(final QName qname) {
    final List<MapperFact> mapperFacts = new LinkedList<MapperFact>();
    final MapperFacts mapperFactsHolder = mapperDoc.getFacts();
    if (mapperFactsHolder != null) {
      recurseAddAllFactsForElement(mapperFactsHolder.getFactsList(), qname, mapperFacts);
    }
    return mapperFacts;
  }

  private void recurseAddAllFactsForElement(final List<MapperFact> mapperFactsList, final QName qname, final List<MapperFact> mapperFacts) {
    if (mapperFactsList == null) {
      return;
    }
    for (final MapperFact mapperFact : mapperFactsList) {
      if (qname.equals(mapperFact.getConcept())) {
        mapperFacts.add(mapperFact);
      }
      recurseAddAllFactsForElement(mapperFact.getVFacts(), qname, mapperFacts);
    }
  }

  /**
   * contextRef must not be null, as it is the receiver of equals in the walk below.
   */
  public List<MapperFact> getAllFactsForContextRef(final String contextRef) {
    final List<MapperFact> mapperFacts = new LinkedList<MapperFact>();
    final MapperFacts mapperFactsHolder = mapperDoc.getFacts();
    if (mapperFactsHolder != null) {
      recurseAddAllFactsForContextRef(mapperFactsHolder.getFactsList(), contextRef, mapperFacts);
    }
    return mapperFacts;
  }

  private void recurseAddAllFactsForContextRef(final List<MapperFact> mapperFactsList, final String contextRef, final List<MapperFact> mapperFacts) {
    if (mapperFactsList == null) {
      return;
    }
    for (final MapperFact mapperFact : mapperFactsList) {
      if (contextRef.equals(mapperFact.getContextRef())) {
        mapperFacts.add(mapperFact);
      }
      recurseAddAllFactsForContextRef(mapperFact.getVFacts(), contextRef, mapperFacts);
    }
  }

  public List<String> getAllMapIdentifiersForContextRef(final String contextRef) {
    final List<String> mapIdentifiers = new LinkedList<String>();
    final MapperFacts mapperFacts = mapperDoc.getFacts();
    if (mapperFacts != null) {
      recurseAddAllMapIdentifiersForContextRef(mapperFacts.getFactsMap(), contextRef, mapIdentifiers);
    }
    return mapIdentifiers;
  }

  /**
   * Looks only at the facts held as values of the given map and does not descend into their
   * children.
   */
  private void recurseAddAllMapIdentifiersForContextRef(final Map<String, MapperFact> mapperFactsMap, final String contextRef, final List<String> mapIdentifiers) {
    if (mapperFactsMap == null) {
      return;
    }
    for (final MapperFact mapperFact : mapperFactsMap.values()) {
      if (contextRef.equals(mapperFact.getContextRef())) {
        mapIdentifiers.add(mapperFact.getMapIdentifier());
      }
    }
  }

  public MapperFact getFactFromMapIdentifier(final String mapIdentifier) {
    final MapperFacts mapperFacts = mapperDoc.getFacts();
    if (mapperFacts == null) {
      return null;
    }
    return mapperFacts.getFactFromMapIdentifier(mapIdentifier);
  }

  /**
   * Empties and nulls the maps, the MapperDoc and the warnings, and drops allIds. The null checks
   * in getContexts, getContextsKeys, getContextById, getUnitById and getUnitKeys handle the maps
   * being null afterwards.
   */
  public void clear() throws Throwable {
    allIds = null;
    if (htContexts != null) {
      htContexts.clear();
      htContexts = null;
    }
    if (htUnits != null) {
      htUnits.clear();
      htUnits = null;
    }
    if (mapperDoc != null) {
      mapperDoc.clear();
      mapperDoc = null;
    }

    if (vWarnings != null) {
      vWarnings.clear();
      vWarnings = null;
    }
  }

  /**
   * Commits the MapperDoc, flattens groups in the top-level list into their parents, then matches
   * facts that share concept, context, parent and unit. Returns one identifier list for each group
   * still in that list, and one for each set of two or more matching facts. For each non-empty
   * list a new group is added under the parent of the first listed fact, and the listed facts are
   * moved into it as copies.
   */
  public List<List<String>> checkDuplicates() throws MapConfigurationFileException {
    this.mapperDoc.commit();
    final MapperFacts mapperFacts = this.mapperDoc.getFacts();
    final List<MapperFact> localFacts = mapperFacts == null ? new LinkedList<MapperFact>() : mapperFacts.getFactsList();
    // A copy is iterated because removeGroup deletes facts from their parents.
    final List<MapperFact> oldFacts = new LinkedList<MapperFact>(localFacts);
    // Flatten all groups down to facts
    for (final MapperFact fact : oldFacts) {
      if (fact.getType() == MapperFact.Type.GROUP) {
        removeGroup(fact, null);
      }
    }
    oldFacts.clear();

    final List<List<String>> retVal = new LinkedList<List<String>>();

    // Split all facts into groups separated by duplicate Contexts, Parents, Units and Concepts.
    class DupFact {
      /**
       * The map identifier is carried along but left out of equals and hashCode, so facts that
       * differ only in identifier count as duplicates.
       */
      String identifier = null;
      QName concept = null;
      XBRLUnit unit = null;
      HasMapperFacts mapperParent = null;
      MapperContext mapperContext = null;
      /**
       * The hash is computed once and cached; the fields are only set in the constructor, so it
       * stays valid.
       */
      Integer hashCode = null;

      DupFact(final MapperFact mapperFact) {
        identifier = mapperFact.getMapIdentifier();
        concept = mapperFact.getConcept();
        unit = mapperFact.getUnit();
        mapperParent = mapperFact.getMapperParent();
        mapperContext = mapperFact.getContext();
      }

      public String getIdentifier() {
        return this.identifier;
      }

      @Override
      public int hashCode() {
        if (this.hashCode != null) {
          return this.hashCode;
        }

        final int prime = 31;
        int result = 1;
        result = prime * result + (concept == null ? 0 : concept.hashCode());
        result = prime * result + (mapperContext == null ? 0 : mapperContext.hashCode());
        result = prime * result + (mapperParent == null ? 0 : mapperParent.hashCode());
        result = prime * result + (unit == null ? 0 : unit.hashCode());
        this.hashCode = result;
        return this.hashCode;
      }

      @Override
      public boolean equals(final Object obj) {
        if (this == obj) {
          return true;
        }
        if (obj == null) {
          return false;
        }
        if (!(obj instanceof DupFact)) {
          return false;
        }
        final DupFact other = (DupFact) obj;
        if (concept == null) {
          if (other.concept != null) {
            return false;
          }
        } else if (!concept.equals(other.concept)) {
          return false;
        }
        if (mapperContext == null) {
          if (other.mapperContext != null) {
            return false;
          }
        } else if (!mapperContext.equals(other.mapperContext)) {
          return false;
        }
        if (mapperParent == null) {
          if (other.mapperParent != null) {
            return false;
          }
        } else if (!mapperParent.equals(other.mapperParent)) {
          return false;
        }
        if (unit == null) {
          if (other.unit != null) {
            return false;
          }
        } else if (!unit.equals(other.unit)) {
          return false;
        }
        return true;
      }
    }

    // Phase #2 - Sort all facts based on their duplication of concept, unit, parent and context.
    final HashMap<DupFact, Collection<DupFact>> duplicateFacts = new HashMap<DupFact, Collection<DupFact>>();
    // Facts are put into buckets by DupFact equality, and each bucket keeps all its members so
    // every identifier can be listed.
    for (final MapperFact fact : localFacts) {
      if (fact.getType() == MapperFact.Type.GROUP) {
        final List<String> groupIdentifiers = new LinkedList<String>();
        final List<MapperFact> groupedFacts = fact.getVFacts();
        for (final MapperFact groupedFact : groupedFacts) {
          // Only one level of grouping is handled; a group nested in a group aborts the whole
          // check.
          if (groupedFact.getType() == MapperFact.Type.GROUP) {
            throw new UnsupportedOperationException("Too many nested groups.");
          }

          final String identifier = groupedFact.getMapIdentifier();
          // Blank identifiers are dropped and the rest are trimmed.
          if (identifier != null && identifier.trim().length() > 0) {
            groupIdentifiers.add(identifier.trim());
          }
        }
        retVal.add(groupIdentifiers);
      } else {
        final DupFact dupFact = new DupFact(fact);
        Collection<DupFact> hits = duplicateFacts.get(dupFact);
        if (hits == null) {
          hits = new LinkedList<DupFact>();
          duplicateFacts.put(dupFact, hits);
        }
        hits.add(dupFact);
      }
    }

    // Phase #3 - Only add facts with a hit count > 1 to the return list
    for (final Collection<DupFact> dupFacts : duplicateFacts.values()) {
      // A bucket of one is a unique fact and yields no list.
      if (dupFacts.size() > 1) {
        final List<String> identifiers = new LinkedList<String>();
        for (final DupFact dupFact : dupFacts) {
          identifiers.add(dupFact.getIdentifier());
        }
        retVal.add(identifiers);
      }
    }

    // Phase #4 - Add a new group for each entry in the return list
    for (final List<String> identifiers : retVal) {
      // Empty lists come from groups whose children had no usable identifier, and no group is
      // created for them.
      if (identifiers.isEmpty()) {
        continue;
      }

      // The new group is placed under the parent of the first listed fact.
      final MapperFact oldFact = getFactFromMapIdentifier(identifiers.get(0));
      final HasMapperFacts oldParent = oldFact.getMapperParent();

      final MapperFact newGroup = new MapperFact(this, MapperFact.Type.GROUP);
      newGroup.setMulti(-1);
      oldParent.addFact(newGroup);

      {
        final MapperFact[] groupedFacts = new MapperFact[identifiers.size()];
        int i = 0;
        for (final String identifier : identifiers) {
          final MapperFact localFact = getFactFromMapIdentifier(identifier);
          // Each listed fact leaves its own parent, and a copy with the same source, context,
          // identifier, concept, unit, multi and section goes into the group.
          localFact.getMapperParent().delFact(localFact);
          groupedFacts[i] = new MapperFact(this, localFact.getType());
          groupedFacts[i].setSource(localFact.getSource());
          groupedFacts[i].setContext(localFact.getContext());
          groupedFacts[i].setMapIdentifier(localFact.getMapIdentifier());
          groupedFacts[i].setConcept(localFact.getConcept());
          groupedFacts[i].setUnit(localFact.getUnit());
          groupedFacts[i].setMulti(localFact.getMulti());
          groupedFacts[i].setSection(localFact.getSection());
          i++;
        }
        newGroup.addFactArray(groupedFacts);
      }
    }

    return retVal;
  }

  /**
   * Moves the non-group children of a group, as copies appended with addFact, to newParent, or to
   * the group's own parent when that is null, then deletes the group from its parent. Nested
   * groups recurse with the same target, so items from every level end up directly under the
   * outermost target.
   */
  private void removeGroup(final MapperFact groupFact, final HasMapperFacts newParent) throws MapConfigurationFileException {
    final HasMapperFacts tmpParent = newParent == null ? groupFact.getMapperParent() : newParent;
    // A copy is iterated because children are deleted from the group inside the loop.
    final List<MapperFact> newChildren = new LinkedList<MapperFact>(groupFact.getVFacts());
    for (final MapperFact child : newChildren) {
      MapperFact newChild = null;
      if (child.getType() == MapperFact.Type.GROUP) {
        removeGroup(child, tmpParent);
      } else {
        newChild = new MapperFact(this, child.getType());
        newChild.setSource(child.getSource());
        newChild.setContext(child.getContext());
        newChild.setMapIdentifier(child.getMapIdentifier());
        newChild.setConcept(child.getConcept());
        newChild.setUnit(child.getUnit());
        newChild.setMulti(child.getMulti());
        newChild.setSection(child.getSection());
      }
      // Each child is removed from the group before its copy is added to the target.
      groupFact.delFact(child);
      if (newChild != null) {
        tmpParent.addFact(newChild);
      }
    }
    groupFact.getMapperParent().delFact(groupFact);
  }

  public void addWarning(final MapperWarningMessage warning) {
    this.vWarnings.add(warning);
  }
}
