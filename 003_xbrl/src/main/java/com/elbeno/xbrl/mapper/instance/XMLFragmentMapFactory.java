/*
 * Builds a Saxon linked tree from a mapping document and gives each element a specialised
 * XMLFragment subclass, chosen by comparing its name with fingerprinted names made once from the
 * DTS configuration's name pool. While the tree is built, makeElementNode registers the instance,
 * dts, datasources and keys nodes with one shared MapperDoc. It also hands the contexts and facts
 * nodes to an interceptor, but only if one was set beforehand. Because of that, setInterceptor has
 * to be called before parsing starts, and getMapperDoc gives a complete document only after the
 * whole tree is built.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.mapper.MapperBase;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLIdentifier;
import com.elbeno.xbrl.om.instance.XBRLScenario;
import com.elbeno.xbrl.om.instance.XBRLSegment;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.util.XMLTools;

import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeFactory;
import net.sf.saxon.tree.linked.TextImpl;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.SchemaType;

/**
 * The tree builder calls this factory once for each element and text node it creates, so the type
 * of each node is fixed here at creation.
 */
public class XMLFragmentMapFactory implements NodeFactory {

	private DTSContainer dts;
	private MapperBase mapperBase;
	private MapperDoc mapperDoc;
	/**
	 * While this is null, the contexts and facts nodes are not reported anywhere and can only be
	 * reached through the tree.
	 */
	private MapperKeyElementsInterceptor interceptor = null;

	/**
	 * These are filled once in the constructor and are afterwards only read, by equals comparisons
	 * in makeElementNode.
	 */
	private FingerprintedQName mapXbrlMap = null;
	private FingerprintedQName mapContexts = null;
	private FingerprintedQName mapUnits = null;
	private FingerprintedQName mapContext = null;
	private FingerprintedQName mapEntity = null;
	private FingerprintedQName mapPeriod = null;
	private FingerprintedQName mapScenario = null;
	private FingerprintedQName mapIdentifier = null;
	private FingerprintedQName mapSegment = null;
	private FingerprintedQName mapUnit = null;
	private FingerprintedQName mapItem = null;
	private FingerprintedQName mapTuple = null;
	private FingerprintedQName mapGroup = null;
	private FingerprintedQName mapSection = null;
	private FingerprintedQName mapAnchor = null;
	private FingerprintedQName mapDocumentation = null;
	private FingerprintedQName mapFile = null;
	private FingerprintedQName mapInstance = null;
	private FingerprintedQName mapDts = null;
	private FingerprintedQName mapDataSources = null;
	private FingerprintedQName mapFacts = null;
	private FingerprintedQName mapScheme = null;
	private FingerprintedQName mapCompany = null;
	private FingerprintedQName mapSource = null;
	private FingerprintedQName mapKeys = null;
	private FingerprintedQName mapKey = null;
	private FingerprintedQName mapTypedMember = null;
	private FingerprintedQName mapKeyref = null;

	public XMLFragmentMapFactory(DTSContainer dts, MapperBase mapperBase) {
		this.dts = dts;
		this.mapperBase = mapperBase;
		// The document starts out empty and is filled in by makeElementNode as matching elements
		// arrive, so it is shared state between building the tree and getMapperDoc.
		mapperDoc = new MapperDoc(dts, mapperBase, null);
		NamePool pool = dts.getConfiguration().getUnderlyingConfiguration().getNamePool();
		// The name fields belong to this factory and are built from its own configuration's
		// name pool.
		initFastQNames(pool);
	}

	/**
	 * initialise fingerprinted qnames for fast compare and avoid name resolution from name pool
	 */
	private void initFastQNames(NamePool pool) {
		// Every name from here to keyref uses the mapper namespace. Matching goes by namespace and
		// local name, so a mapping file may use any prefix, while an element with the same local
		// name in another namespace falls through to a plain XMLFragment.
		String mapperNs4 = MapNamespaceResolver.mapperNs4; // version 4 mapping
		mapXbrlMap = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "xbrlMap");
		mapContext = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "context");
		mapContexts = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "contexts");
		mapUnits = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "units");
		mapEntity = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "entity");
		mapPeriod = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "period");
		mapScenario = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "scenario");
		mapItem = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "item");
		mapTuple = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "tuple");
		mapGroup = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "group");
		mapSection = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "section");
		mapAnchor = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "anchor");
		mapDocumentation = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "documentation");
		mapFile = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "file");
		mapInstance = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "instance");
		mapDts = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "dts");
		mapDataSources = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "datasources");
		mapSource = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "source");
		mapFacts = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "facts");
		mapScheme = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "scheme");
		mapCompany = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "company");
		mapKeys = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "keys");
		mapKey = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "key");
		mapTypedMember = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "typedMember");
		mapKeyref = XMLTools.makeFingerprintedQName(pool, "map", mapperNs4, "keyref");
		// XBRL
		mapIdentifier = XMLTools.makeFingerprintedQName(pool, "xbrli", "http://www.xbrl.org/2003/instance", "identifier");
		// Identifier, segment and unit use the XBRL 2003 instance namespace instead of the mapper
		// namespace, so in the mapping file these three must be written as XBRL instance elements.
		mapSegment = XMLTools.makeFingerprintedQName(pool, "xbrli", "http://www.xbrl.org/2003/instance", "segment");
		mapUnit = XMLTools.makeFingerprintedQName(pool, "xbrli", "http://www.xbrl.org/2003/instance", "unit");
	}

	/**
	 * The method picks the node class from the element name and then fills in namespaces,
	 * attributes, parent, sequence, the nil flag and the source location. Every branch returns a
	 * new node, so no node is ever reused.
	 */
	public ElementImpl makeElementNode(NodeInfo parent, NodeName elementName,
			SchemaType type, boolean isNilled,
			AttributeCollectionImpl attlist, NamespaceBinding[] namespaces,
			int namespaceCount, PipelineConfiguration pipe, int locationId, int sequence) {
		XMLFragment result;
		// The first matching branch wins. For example, an item, tuple or group element in the
		// mapper namespace all become a MapperFact, while a period becomes a MapperPeriod3.
		if (elementName.equals(mapContext)) {
			// context
			result = new MapperContext(dts, mapperBase);
		} else if (elementName.equals(mapItem) || elementName.equals(mapTuple) || elementName.equals(mapGroup)) {
			// fact
			result = new MapperFact(mapperBase);
		} else if (elementName.equals(mapEntity)) {
			// entity
			result = XBRLEntity.make(dts);
		} else if (elementName.equals(mapIdentifier)) {
			// identifier
			result = XBRLIdentifier.make(dts);
		} else if (elementName.equals(mapSegment)) {
			// segment
			result = XBRLSegment.make(dts);
		} else if (elementName.equals(mapPeriod)) {
			// period
			result = new MapperPeriod3(dts);
		} else if (elementName.equals(mapScenario)) {
			// scenario
			result = XBRLScenario.make(dts);
		} else if (elementName.equals(mapUnit)) {
			// unit
			result = XBRLUnit.make(dts);
		} else if (elementName.equals(mapSection)) {
			// section
			result = new MapperSection(dts);
		} else if (elementName.equals(mapAnchor)) {
			// anchor
			result = new MapperAnchor(dts);
		} else if (elementName.equals(mapSource)) {
			// source
			result = new MapperSource(dts, mapperBase);
		} else if (elementName.equals(mapDocumentation)) {
			// documentation
			result = new MapperDocumentation(dts);
		} else if (elementName.equals(mapFile)) {
			// file
			result = new MapperFile(dts);
		} else if (elementName.equals(mapScheme)) {
			// scheme
			result = new MapperScheme(dts);
		} else if (elementName.equals(mapCompany)) {
			// company
			result = new MapperCompany(dts);
		} else if (elementName.equals(mapInstance)) {
			// instance
			result = new MapperInstance(dts);
			// The node is registered before initialise runs and before it has children, so the
			// MapperDoc holds a reference to a node that is still being built.
			mapperDoc.setInstance((MapperInstance) result);
		} else if (elementName.equals(mapDts)) {
			// dts
			result = new MapperDts(dts);
			mapperDoc.setDts((MapperDts) result);
		} else if (elementName.equals(mapContexts)) {
			// contexts
			result = new MapperContexts(dts);
			// The interceptor is looked up at the moment the node is created, so a contexts
			// element parsed before setInterceptor was called is never handed over.
			if (interceptor != null)
				interceptor.mapperContexts = (MapperContexts) result;
		} else if (elementName.equals(mapDataSources)) {
			// datasources
			result = new MapperDataSources(dts);
			// This is registered like instance and dts, through a setter on the shared MapperDoc.
			mapperDoc.setDataSources((MapperDataSources) result);
		} else if (elementName.equals(mapUnits)) {
			// units
			result = new MapperUnits(dts);
		} else if (elementName.equals(mapFacts)) {
			// facts
			result = new MapperFacts(dts, mapperBase);
			// Like contexts, the facts node goes to the interceptor only if one is already set;
			// otherwise it stays only in the tree.
			if (interceptor != null)
				interceptor.mapperFacts = (MapperFacts) result;
		} else if (elementName.equals(mapXbrlMap)) {
			// xbrlMap
			result = new MapperRootNode(dts);
		} else if (elementName.equals(mapKeys)) {
			// keys
			result = new MapperKeys(dts);
			// The keys container is recorded in the MapperDoc, but the key, typedMember and keyref
			// nodes below it are only created, never registered.
			mapperDoc.setKeys((MapperKeys) result);
		} else if (elementName.equals(mapKey)) {
			// key
			result = new MapperKey(dts);
		} else if (elementName.equals(mapTypedMember)) {
			// typedMember
			result = new MapperTypedMember(dts);
		} else if (elementName.equals(mapKeyref)) {
			// keyref
			result = new MapperKeyref(dts);
		} else {
			// Any other name, including an unknown local name in the mapper namespace, becomes a
			// generic XMLFragment, so unexpected elements still appear in the tree.
			result = new XMLFragment(dts);
		}
		// Only the first namespaceCount entries of the namespaces array are declarations for this
		// element.
		result.setNamespaceDeclarations(namespaces, namespaceCount);
		result.initialise(elementName, type, attlist, parent, sequence);
		// The nil flag is added by OR-ing the IS_NILLED bit into the annotation set by initialise,
		// so the type bits already there are kept.
		if (isNilled)
			result.setTypeAnnotation(result.getTypeAnnotation() | NodeInfo.IS_NILLED);
		// The pipeline may supply no location provider; in that case the node gets no system id,
		// line or column.
		LocationProvider locator = pipe.getLocationProvider();
		if (locator != null) {
			result.setLocation(locator.getSystemId(locationId), locator.getLineNumber(locationId),
					locator.getColumnNumber(locationId));
		}
		return result;
	}

	public TextImpl makeTextNode(NodeInfo parent, CharSequence chars) {
		// The parent argument is not used; the characters are turned into a String so that the
		// node keeps its own text.
		return new TextImpl(chars.toString());
	}

	/**
	 * get the mapper document populated by the factory
	 */
	public MapperDoc getMapperDoc() {
		// This returns the same instance that makeElementNode filled, so it reflects only the
		// elements built so far.
		return mapperDoc;
	}

	/**
	 * set interceptor that receives the contexts and facts nodes built by the factory
	 */
	void setInterceptor(MapperKeyElementsInterceptor interceptor) {
		// The new interceptor replaces any earlier one and affects only the contexts and facts
		// elements created after this call.
		this.interceptor = interceptor;
	}

}
